/*
 * Subclasses arrange a test through these helpers and then check the result. They seed Yida form
 * records with seed, write DingTalk processes with dingtalk(data), and call endpoints through
 * MockMvc. They then check the database with JdbcTemplate or read the files back with yida,
 * records, instance or dingtalk(). The two JSON files are the only state the helpers share, so
 * each helper rereads or rewrites the whole file. Tests therefore see the service's changes only
 * through those files.
 */
package com.syvono.lanyun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the service against MariaDB, the NC database and the Yida and DingTalk files of a temporary
 * folder, with the scheduling flags off. Each test starts from empty files.
 */
@SpringBootTest(properties = {"budget.scheduling=false", "nc.scheduling=false", "spel.scheduling=false"})
@AutoConfigureMockMvc
public abstract class JobTest {

    // The folder is created once when the class loads and is never removed, so every subclass and
    // test shares it. Only the two store files are cleared between tests.
    static final Path DIR = tempDir();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ApplicationContext context;

    @DynamicPropertySource
    static void stores(DynamicPropertyRegistry registry) {
        registry.add("yida.store", () -> DIR.resolve("yida.json").toString());
        registry.add("dingtalk.store", () -> DIR.resolve("dingtalk.json").toString());
    }

    @BeforeEach
    void emptyFiles() throws IOException {
        Files.deleteIfExists(DIR.resolve("yida.json"));
        Files.deleteIfExists(DIR.resolve("dingtalk.json"));
    }

    /** A task class as the program builds it, for the scheduled methods that the flags leave off. */
    protected <T> T task(Class<T> type) {
        // createBean autowires a new instance outside the context's bean registry, so each call
        // returns a fresh object.
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    protected static Map<String, Object> map(Object... keyValues) {
        // The arguments alternate keys and values, e.g. map("page", 1, "num", 2) gives {page=1,
        // num=2}. An odd count throws ArrayIndexOutOfBoundsException, a non-String key throws
        // ClassCastException, and a repeated key keeps its last value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Puts a record into a form of the Yida file and answers its instance id. */
    protected String seed(String formUuid, Map<String, Object> formData) throws IOException {
        JSONObject forms = yida();
        // A random id keeps the seeded records apart, and modifiedTime is 0 for every seeded
        // record.
        String id = "FINST-" + UUID.randomUUID();
        // The record is appended to the form's existing array or to a new one, and then the whole
        // file is rewritten. Two seeds of one form therefore give two records in seeding order.
        List<Object> instances = forms.containsKey(formUuid) ? forms.getJSONArray(formUuid) : new ArrayList<>();
        instances.add(map("formInstanceId", id, "formData", formData, "modifiedTime", 0));
        forms.put(formUuid, instances);
        Files.writeString(DIR.resolve("yida.json"), JSON.toJSONString(forms));
        return id;
    }

    protected JSONObject yida() throws IOException {
        Path file = DIR.resolve("yida.json");
        // OrderedField and new JSONObject(true) both keep key order, so a rewritten file lists
        // forms and fields in insertion order.
        return Files.exists(file) ? JSON.parseObject(Files.readString(file), Feature.OrderedField) : new JSONObject(true);
    }

    /** The form data of each record of the form. */
    protected List<JSONObject> records(String formUuid) throws IOException {
        List<JSONObject> records = new ArrayList<>();
        // A form that was never seeded yields an empty list rather than an error. The file is
        // parsed twice here, once for the check and once for the read.
        if (yida().containsKey(formUuid)) {
            yida().getJSONArray(formUuid).forEach(item -> records.add(((JSONObject) item).getJSONObject("formData")));
        }
        return records;
    }

    protected JSONObject instance(String formUuid, String id) throws IOException {
        // Throws NoSuchElementException when no record has the id. A form absent from the file
        // makes getJSONArray return null, and the stream call then fails.
        return (JSONObject) yida().getJSONArray(formUuid).stream()
                .filter(item -> id.equals(((JSONObject) item).getString("formInstanceId"))).findAny().orElseThrow();
    }

    protected void dingtalk(Object data) throws IOException {
        Files.writeString(DIR.resolve("dingtalk.json"), JSON.toJSONString(data));
    }

    protected JSONObject dingtalk() throws IOException {
        // Unlike yida, this fails when the file does not exist, so a test calls it only after
        // writing the file.
        return JSON.parseObject(Files.readString(DIR.resolve("dingtalk.json")));
    }

    /** Epoch milliseconds of the day's start in the system zone. */
    protected static long ms(LocalDate date) {
        // These values serve as the analysis rows' month keys and as Yida date values. One
        // LocalDate therefore gives the same number everywhere in a run.
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Path tempDir() {
        try {
            // The IOException is wrapped because a static field initializer cannot throw a checked
            // exception.
            return Files.createTempDirectory("lanyun-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
