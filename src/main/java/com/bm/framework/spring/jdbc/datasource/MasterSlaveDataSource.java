/*
 * Routes each JDBC connection request to the master or to a randomly picked slave target, using
 * the thread's choice from DataSourceContextHolder. The two setters collect targets into a local
 * map that afterPropertiesSet hands to the parent class, so they must run before it. An active
 * transaction synchronization always selects the master.
 */
package com.bm.framework.spring.jdbc.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class MasterSlaveDataSource extends AbstractRoutingDataSource {
    private static final Logger logger = LoggerFactory.getLogger(MasterSlaveDataSource.class);
    private List<Object> slaveKeys;
    private Object masterKey;
    private Map<Object, Object> targetDataSources = new HashMap<Object, Object>();

    public void setTargetSlaveDataSources(Map<Object, Object> targetSlaveDataSources) {
        slaveKeys = new ArrayList<Object>(targetSlaveDataSources.size());
        for (Object key : targetSlaveDataSources.keySet()) {
            slaveKeys.add(resolveSpecifiedLookupKey(key));
        }
        targetDataSources.putAll(targetSlaveDataSources);
    }

    public void setTargetMasterDataSource(Object key,Object dataSource){
        masterKey = resolveSpecifiedLookupKey(key);
        targetDataSources.put(key, dataSource);
    }

    @Override
    public void afterPropertiesSet() {
        setTargetDataSources(targetDataSources);
        // Nulled after the hand-off, so the setters can only be used before initialisation.
        targetDataSources = null;
        super.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        if(TransactionSynchronizationManager.isSynchronizationActive()){
            logger.debug("detected Transaction is active, force using master datasource.");
            return masterKey;
        }
        Object key = null;
        Boolean useMaster = DataSourceContextHolder.isUseMaster();
        // No holder on this thread gives a null key, which leaves the target to the parent class's
        // default-data-source handling.
        if(null == useMaster){
            key = null;
        }else if(useMaster){
            key = masterKey;
        }else{
            key = determineSlaveKey();
        }
        logger.debug("used datasource key:{}",key);
        return key;
    }

    protected Object determineSlaveKey(){
        // No slaves configured yields null, the same as having no preference.
        if(CollectionUtils.isEmpty(slaveKeys)){
            return null;
        }
        if(slaveKeys.size()==1){
            return slaveKeys.get(0);
        }
        // Uniform pick: with three slaves nextInt(3) returns 0, 1 or 2.
        int idx = RandomUtils.nextInt(slaveKeys.size());
        return slaveKeys.get(idx);
    }


}
