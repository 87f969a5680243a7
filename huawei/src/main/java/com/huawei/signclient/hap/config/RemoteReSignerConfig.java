/*
 * Declares only a private logger, so all of its behaviour comes from RemoteReSignerBinConfig.
 */
package com.huawei.signclient.hap.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteReSignerConfig extends RemoteReSignerBinConfig {
    private static final Logger LOGGER = LogManager.getLogger(RemoteReSignerConfig.class);
}
