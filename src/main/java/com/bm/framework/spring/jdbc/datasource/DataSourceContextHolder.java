/*
 * Keeps a per-thread choice between master and slave plus a nesting counter, so nested annotated
 * calls share one holder; each increment must be paired with a decrement, and the holder is
 * removed once the count drops to zero.
 */
package com.bm.framework.spring.jdbc.datasource;

public class DataSourceContextHolder {
    private static final ThreadLocal<KeyHolder> contextHolder = new ThreadLocal<KeyHolder>();

    public static void decrInvokeStack(){
        KeyHolder holder = contextHolder.get();
        if(null ==holder){
            return;
        }
        holder.invokeStackCounter--;
        if(holder.invokeStackCounter <= 0){
            contextHolder.remove();
        }
    }

    public static Boolean isUseMaster(){
        KeyHolder holder = contextHolder.get();
        if(null ==holder){
            // Null, not false, when no call on this thread has chosen yet.
            return null;
        }
        return holder.useMaster;
    }

    public static void useMasterAndIncrInvokeStack(boolean useMaster){
        KeyHolder holder = contextHolder.get();
        if(null ==holder){
            holder = new KeyHolder();
            contextHolder.set(holder);

        }
        holder.invokeStackCounter++;
        boolean oldIsMaster = holder.useMaster;
        if(oldIsMaster){// 嵌套调用时，一旦选择了主库就一直使用主库
            return;
        }
        holder.useMaster = useMaster;
    }

    public static class KeyHolder{
        public int invokeStackCounter = 0;
        public boolean useMaster = false;
    }
}
