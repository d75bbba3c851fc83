/*
 * Opens transactions with the master forced as routing target: doBegin counts itself into the
 * thread's holder so the connection fetched there resolves to the master, then counts out.
 */
package com.bm.framework.spring.jdbc.datasource;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;

public class MasterSlaveDataSourceTransactionManager extends DataSourceTransactionManager {
    private static final long serialVersionUID = 1L;

    public MasterSlaveDataSourceTransactionManager() {
        super();
    }

    public MasterSlaveDataSourceTransactionManager(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        try {
            // If an outer call already holds a count, the master flag set here stays in its holder
            // after the finally.
            DataSourceContextHolder.useMasterAndIncrInvokeStack(true);
            super.doBegin(transaction, definition);
        } finally {
            DataSourceContextHolder.decrInvokeStack(); // doBegin方法是开启事务前的方法，所以调用之后就应该立即退出
        }
    }

}
