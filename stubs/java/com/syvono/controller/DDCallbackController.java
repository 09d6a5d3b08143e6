package com.syvono.controller;

/**
 * Stand-in for the company framework's DingTalk callback controller (the framework cannot be had):
 * the base class of the project's own callbacks, with no members of its own here.
 */
public abstract class DDCallbackController {
}
