package com.mc;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.EmbeddedWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * SQLynx database management platform startup (Spring Boot application)
 */
@SpringBootApplication(exclude = {EmbeddedWebServerFactoryCustomizerAutoConfiguration.class, // Exclude embedded web server customizer auto-configuration
MongoAutoConfiguration.class, MongoDataAutoConfiguration.class}) // Exclude MongoDB auto-configuration
@MapperScan("com.mc.dao")
public class MainApplication {

    private static final Logger log = LoggerFactory.getLogger(MainApplication.class);

    /**
      * Starts the application with the configuration file given through spring.config.location.
      */
    public static void main(String[] args) {

        // Logged before Spring starts, so it appears even when loading the configuration set
        // through spring.config.location fails.
        log.info("SQLynx database management platform is starting...");

        //Use spring.config.location to point at the YAML configuration file
        new SpringApplicationBuilder(MainApplication.class)
                .properties("spring.config.location=classpath:config/sqlynx.yaml")
                .run(args);

        // run returns only after the context has started, so this message follows a completed
        // startup; a startup failure throws out of run and skips it.
        log.info("SQLynx started successfully.");

    }

}
