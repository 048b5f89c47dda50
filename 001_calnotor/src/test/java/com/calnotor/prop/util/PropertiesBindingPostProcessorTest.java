/*
 * Checks that PropertiesBindingPostProcessor.init builds a DbSettings from the properties file
 * picked by the active profiles, binding only db-prefixed keys and resolving placeholders against
 * the environment.
 */
package com.calnotor.prop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;

public class PropertiesBindingPostProcessorTest {

    @ApplicationProperties(locations = "classpath:app${profile}.properties", prefix = "db")
    public static class DbSettings {
        private String url;
        private String name;
        private int size;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
    }

    /**
     * A map source added first gives db.host a value holding a dollar sign and a backslash, so the
     * assertions show such characters come through unchanged where that placeholder is resolved.
     */
    private static DbSettings bind(String... profiles) throws Exception {
        StandardEnvironment environment = new StandardEnvironment();
        environment.setActiveProfiles(profiles);
        Map<String, Object> values = new HashMap<>();
        values.put("db.host", "h$1\\x");
        environment.getPropertySources().addFirst(new MapPropertySource("test", values));
        return (DbSettings) PropertiesBindingPostProcessor.init(new DefaultResourceLoader(), environment, DbSettings.class);
    }

    @Test
    public void bindsThePrefixedKeysOfTheActiveProfilesFile() throws Exception {
        DbSettings plain = bind();
        // With no profile the url keeps an unresolvable placeholder as written, size is read from
        // the file, and name stays null because no key binds it.
        assertEquals("jdbc://h$1\\x/${db.missing}", plain.getUrl());
        assertEquals(5, plain.getSize());
        assertNull(plain.getName());

        DbSettings dev = bind("dev", "test");
        assertEquals("jdbc://dev/h$1\\x", dev.getUrl());
        // With profiles dev and test the url changes and the expected size is the int default 0.
        assertEquals(0, dev.getSize());
    }
}
