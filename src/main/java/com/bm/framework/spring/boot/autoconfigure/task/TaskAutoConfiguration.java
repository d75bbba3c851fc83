/*
 * Imports TaskConfiguration unless kr.task.autoconfigure.enable is set to false; when the property
 * is absent the import still happens.
 */
package com.bm.framework.spring.boot.autoconfigure.task;

import com.bm.framework.config.TaskConfiguration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({TaskConfiguration.class})
@ConditionalOnProperty(prefix = "kr.task.autoconfigure", name = "enable", havingValue = "",
        matchIfMissing = true)
public class TaskAutoConfiguration {

}
