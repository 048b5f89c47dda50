/*
 * Creates an instance of a class annotated with ApplicationProperties and fills it from the
 * property files named in that annotation. bindPropertiesToTarget first expands the ${profile}
 * token in each location using the first active profile. loadPropertySources then reads each
 * resource once per active profile and once without a profile. Next, ${key} placeholders in the
 * loaded Properties values are resolved against the Environment. The resulting sources go to
 * Spring Boot's PropertiesConfigurationFactory, which binds them onto the new instance, under the
 * annotation's prefix if one is set, and binding failures surface as BeanCreationException.
 */
package com.calnotor.prop.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.bind.PropertiesConfigurationFactory;
import org.springframework.boot.env.PropertySourcesLoader;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;

public class PropertiesBindingPostProcessor {
    private final static Logger logger = LoggerFactory.getLogger(PropertiesBindingPostProcessor.class);

    /**
     * Public entry point. The class must carry the ApplicationProperties annotation and have a
     * public no-argument constructor, because getConstructor throws NoSuchMethodException
     * otherwise.
     */
    public static Object init(ResourceLoader resourceLoader, Environment environment, Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, BindException {
        return bindPropertiesToTarget(resourceLoader, environment, clazz);
    }

    private static Object bindPropertiesToTarget(ResourceLoader resourceLoader, Environment environment, Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, BindException {

        ApplicationProperties applicationProperties = clazz.getAnnotation(ApplicationProperties.class);
        Constructor<?> constructor = clazz.getConstructor();
        Object newInstance = constructor.newInstance();

        //创建属性工厂PropertiesConfigurationFactory，绑定newInstance对象用来存属性
        PropertiesConfigurationFactory<Object> factory = new PropertiesConfigurationFactory<Object>(newInstance);

        String[] locations = applicationProperties.locations();

        if (locations != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("\r\n=========================================================");
            String[] profiles = environment.getActiveProfiles();
            String profile = "";
            if (profiles != null && profiles.length > 0) {
                // Only the first active profile fills the token. With profiles [dev, prod],
                // "classpath:app${profile}.properties" becomes "classpath:app-dev.properties";
                // with no active profile the token is removed, giving "classpath:app.properties".
                profile = String.format("-%1$s", profiles[0]);
                buffer.append(String.format("\r\nActiveProfiles:%1$s selectActiveProfile:%2$s", Arrays.asList(profiles), profile));
            } else {
                buffer.append("\r\nno ActiveProfile");
            }
            for(int i=0;i<locations.length;i++){
                String location = locations[i];
                if(!StringUtils.isEmpty(location)) {
                    if(location.indexOf("${profile}")>=0) {
                        String newLocation = location.replace("${profile}", profile);
                        // Writes the result back into the same array that is later passed to
                        // loadPropertySources, so the substituted location is the one actually
                        // loaded.
                        locations[i] = newLocation;
                        buffer.append(String.format("\r\nReplace:%1$s ---> :%2$s", location, newLocation));
                    }
                }
            }
            buffer.append("\r\n=========================================================");
            logger.debug(buffer.toString());
        }

        MutablePropertySources propertySources = loadPropertySources(resourceLoader, environment, locations);
        Iterator<PropertySource<?>> iter = propertySources.iterator();
        while(iter.hasNext()) {
            // forEachRemaining drains the iterator, so the body of the enclosing while loop runs
            // only once.
            iter.forEachRemaining((propertySource)->{
                Object value = propertySource.getSource();
                if(value instanceof Properties) {
                    Properties prop = (Properties)value;
                    prop.forEach((keyName, keyValue)->{
                        System.out.println(String.format("Get: %1$s ---> %2$s", keyName, keyValue));
                        if(keyValue != null) {
                            String keyData =keyValue.toString();
                            int startPos = keyData.indexOf("${");
                            //进行配置替换
                            if (startPos >= 0) {
                                // The reluctant pattern matches each ${...} up to its first
                                // closing brace. A key that the Environment lacks, or maps to an
                                // empty value, is left as literal text: appendReplacement is
                                // skipped for it, and the next append copies it unchanged. For
                                // example, "jdbc:${db.host}:${db.port}" with only db.host=h1 set
                                // becomes "jdbc:h1:${db.port}".
                                Pattern pattern = Pattern.compile("(\\$\\{[^>]*?\\})");
                                StringBuffer buffer = new StringBuffer();
                                Matcher matcher = pattern.matcher(keyData);
                                while (matcher.find()) {
                                    String findKey = matcher.group();
                                    String dataKey = findKey.replaceAll("\\$\\{", "").replaceAll("\\}", "");
                                    String dataNew = environment.getProperty(dataKey);
                                    if (!StringUtils.isEmpty(dataNew)) {
                                        matcher.appendReplacement(buffer, Matcher.quoteReplacement(dataNew));
                                    }
                                }
                                matcher.appendTail(buffer);
                                // The rebuilt value is stored back into the same Properties object
                                // that the factory later binds from.
                                prop.setProperty(keyName.toString(), buffer.toString());
                                System.out.println(String.format("Set: %1$s ---> %2$s", keyName, buffer.toString()));
                            }
                        }
                    });
                }
                System.out.println(propertySource.getName());
            });
        }

        propertySources.forEach((propertySource)->{
            Object value = propertySource.getSource();
            if(value instanceof PropertySource) {
                PropertiesPropertySource prop = (PropertiesPropertySource)value;
                Map<String,Object> paramsMap = prop.getSource();
                paramsMap.forEach((keyName, keyValue)->{
                    System.out.println(String.format("%1$s ---> %2$s", keyName, keyValue));
                });
            }
        });

        // All loaded sources, with their placeholders resolved, become the binding input, and
        // DefaultConversionService converts the string values to the target field types.
        factory.setPropertySources(propertySources);
        factory.setConversionService(new DefaultConversionService());

        // With a non-empty prefix, only keys under that prefix are bound; for example, prefix "db"
        // maps "db.url" onto the url property.
        if (StringUtils.hasLength(applicationProperties.prefix())) {
            factory.setTargetName(applicationProperties.prefix());
        }
        try {
            factory.bindPropertiesToTarget();
        }
        catch (Exception ex) {
            String targetClass = ClassUtils.getShortName(clazz);
            throw new BeanCreationException(clazz.getSimpleName(), "Could not bind properties to "
                    + targetClass + " (" + applicationProperties.toString() + ")", ex);
        }
        return newInstance;
    }

    /**
     * 加载properties.
     * @param resourceLoader
     * @param environment
     * @param locations
     * @return
     */
    private static MutablePropertySources loadPropertySources(ResourceLoader resourceLoader, Environment environment,  String[] locations) {
        try {
            PropertySourcesLoader loader = new PropertySourcesLoader();
            for (String location : locations) {
                // Placeholders left in the location are resolved from the Environment before the
                // resource is looked up; this happens after the caller has already substituted
                // ${profile}.
                Resource resource = resourceLoader.getResource(environment.resolvePlaceholders(location));
                String[] profiles = environment.getActiveProfiles();
                //按激活的优先级由高到低进行加载
                for(int i=profiles.length;i-->0;) {
                    String profile = profiles[i];
                    loader.load(resource, profile);
                }
                loader.load(resource);
            }
            return loader.getPropertySources();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
