/*
 * Callback contract for changing a MyBatis Configuration object in place.
 */
package com.bm.framework.spring.boot.autoconfigure.mybatis;

import org.apache.ibatis.session.Configuration;

public interface ConfigurationCustomizer {

    void customize(Configuration configuration);

}
