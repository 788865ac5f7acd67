/*
 * Loads fastdfs_client.properties from the classpath into one static Properties the first time
 * getPropertyInstans is called. Later calls return the same instance, and getValue reads keys from
 * it. If loading fails, the error is logged and the properties stay empty.
 */
package com.zenronix.dcfile.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public final class PropertyUtil {
    private static final Logger LOGGER = Logger.getLogger(PropertyUtil.class);
    private PropertyUtil() {

    }

    /**
     * 配置文件属性.
     */
    private static Properties props = new Properties();

    /**
     * 配置实例化对象.
     */
    private static PropertyUtil propertyFile = null;



    /**
     * 初始化配置实例.
     *
     * @param fileName
     */
    private PropertyUtil(final String fileName) {
        try {
            Resource rsResource = new ClassPathResource(fileName);
            try (InputStream in = rsResource.getInputStream()) {
                props.load(in);
            }
            // Prints every loaded property to standard output.
            props.list(System.out);
        } catch (Exception e) {
            LOGGER.error("读取配置文件异常", e);
        }
    }

    /**
     * 获取加载fastdfs_client.properties的配置实例.
     */
    public static PropertyUtil getPropertyInstans() {
        // The file is read only on the first call; later changes to it are not picked up.
        if (propertyFile == null) {
            propertyFile = new PropertyUtil("fastdfs_client.properties");
        }
        return propertyFile;
    }

    /**
     * 读取配置属性值.
     *
     * @param key
     */
    public String getValue(final String key) {
        try {
            // A key that is absent returns null, not an empty string.
            return props.getProperty(key);
        } catch (Exception e) {
            LOGGER.error("读取配置文件属性异常", e);
            return "";
        }
    }
}
