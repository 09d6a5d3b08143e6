/*
 * Exposes a REST controller under /dd that adds nothing of its own, so all of its handlers and
 * behaviour come from the inherited DDCallbackController.
 */
package com.syvono.lanyun.controller;

import com.syvono.controller.DDCallbackController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 自定义回调
 */
@RestController
@RequestMapping("/dd")
public class DDController extends DDCallbackController {

    private static final Logger log = LoggerFactory.getLogger(DDController.class);




}
