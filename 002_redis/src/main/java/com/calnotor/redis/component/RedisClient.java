/*
 * Stores table rows in Redis through a StringRedisTemplate. Each row is a hash under
 * "entId:tableName:primaryKey". Its primary key goes into a sorted set "entId:tableName" scored by
 * DateUtils.getCurrentTimeStamps(). Each index field adds the key to a set
 * "entId:tableName:field:value", and insert and upsert record the table name in the
 * RedisConstant.REDIS_TABLE set. onRowInsert, onRowUpsert and onRowDelete queue these writes in
 * one MULTI/EXEC transaction and read the EXEC replies by position to fill a map with "code" and
 * "error" entries. Most other public methods time themselves and, past 1000 ms, hand the output of
 * getSlowLog and getRedisInfo to SysMonitorUtils.
 */
package com.calnotor.redis.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.redis.constant.RedisConstant;
import com.calnotor.redis.util.DateUtils;
import com.calnotor.redis.util.ListUtils;
import com.calnotor.redis.util.LuaUtil;
import com.calnotor.sysmonitor.SysMonitorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.StringRedisConnection;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.core.query.SortQuery;
import org.springframework.data.redis.core.script.DefaultRedisScript;

import redis.clients.util.Slowlog;

/**
 * redis操作类
 */
public class RedisClient
{

    private final Logger logger = LoggerFactory.getLogger(RedisClient.class);

    /** redis操作类 **/
    private StringRedisTemplate stringRedisTemplate;

    /** hash操作类 **/
    private HashOperations<String, String, String> opsForHash;

    /** sortset操作类 **/
    private ZSetOperations<String, String> opsForZSet;

    /** set操作类 **/
    private SetOperations<String, String> opsForSet;

    /** string操作类 **/
    private ValueOperations<String, String> opsForValue;

    /** list操作类 **/
    private ListOperations<String, String> opsForList;

    /** 查询条件存储临时集合名称 **/
    private String itemName = null;
    
    /**
     * redisclient类
     * 
     * @param stringRedisTemplate redis操作类
     */
    public RedisClient(StringRedisTemplate stringRedisTemplate)
    {
        // The five operation views all come from this one template, so every method here goes
        // through the same connection factory and the template's string serializers.
        this.stringRedisTemplate = stringRedisTemplate;
        opsForHash = stringRedisTemplate.opsForHash();
        opsForZSet = stringRedisTemplate.opsForZSet();
        opsForSet = stringRedisTemplate.opsForSet();
        opsForValue = stringRedisTemplate.opsForValue();
        opsForList = stringRedisTemplate.opsForList();

    }

    /**
     * 给相关key设置过期时间
     * @param operations
     * @param tableName
     * @param dataRow
     * @param indexFields
     * @param hashKey
     * @param zsetKey
     * @param seconds
     */
    public void setKeyExpire(RedisOperations<String, Object> operations,String tableName,Map<String, Object> dataRow,List<String> indexFields,String hashKey,String zsetKey,int seconds)
    {
        
        // 设置主键值对象的过期时间
        operations.expire(hashKey, seconds, TimeUnit.SECONDS);

        // 设置主键集合存储时间
        operations.expire(zsetKey, seconds, TimeUnit.SECONDS);

        // 索引集合过期时间
        if (indexFields != null)
        {
            // Callers pass the already prefixed name, such as "7:orders", so the key here becomes
            // "7:orders:city:SH", the same index set key the writers fill. This method runs inside
            // the caller's MULTI, so each expire is queued and its reply lands in the EXEC list
            // after the writes. A field missing from dataRow turns into the text "null" in the
            // key.
            for (int i = 0;i<indexFields.size();i++)
            {
                // 索引集合键，按照索引字段值存放
                String indexKey = tableName + ":" + indexFields.get(i) + ":"
                    + dataRow.get(indexFields.get(i));

                operations.expire(indexKey, seconds, TimeUnit.SECONDS);
            }
        }
    }
    
    /**
     * 插入一条记录
     *
     * @param dataRow 业务数据插入字段列表
     * @param seconds 数据有效时间，单位为秒
     */
    public Map<String, String> onRowInsert(final long entId, final String tableName, final Map<String, Object> dataRow,
        final String primaryKey, final List<String> indexFields, final int seconds)
    {
    	// Timing covers validation, the transaction and the reply checks; the total is compared
    	// with 1000 ms near the end to decide on extra monitoring.
    	long startTime = System.currentTimeMillis();
        // Starts as success and an empty error; later checks only ever overwrite these with
        // failure values, and the finally block always copies both into resultMap.
        String code = RedisConstant.SUCCESS_CODE;
        
        String error = "";
        
        List<Object> results = null;
        
        Map<String, String> resultMap = new HashMap<String, String>();
        try
        {
            // 主键字段不能为null值和空字符串
            if (primaryKey == null || "".equals(primaryKey))
            {
                // Thrown checks are caught by the catch below, so a missing key comes back as a
                // failure map carrying this message rather than as an exception.
                throw new Exception("数据主键不能为空！");
            }
            
            // 索引字段不能包含null值和空字符串的索引字段
            if ((indexFields != null) && ListUtils.checkIsEmpty(indexFields))
            {
                throw new Exception(RedisConstant.INDEX_COLUMN_ERROR);
            }
            
            // 将所有的null值转换为空字符串
            for (Map.Entry<String, Object> en : dataRow.entrySet())
            {
                // Rewrites the caller's map in place: null becomes "" and every other value
                // becomes its toString(), so the hash gets plain strings that the template's
                // string serializer can write, and the caller sees the converted map afterwards.
                if (null == en.getValue())
                {
                    en.setValue("");
                    continue;
                }
                en.setValue(en.getValue().toString());
            }
            
            // redis事务，用原子性操作将数据插入到主键存储集合
            results = stringRedisTemplate.execute(new SessionCallback<List<Object>>()
            {
                // A SessionCallback keeps every command on one connection, which MULTI and EXEC
                // need; inside it, each operation is only queued until exec() runs them together.
                @SuppressWarnings({"rawtypes", "unchecked"})
                @Override
                public List<Object> execute(RedisOperations operations)
                    throws DataAccessException
                {
                    // From here until exec() each command only queues; its reply shows up in the
                    // list exec() returns, in queue order.
                    operations.multi();
                    // 存储主键对象值
                    String hashKey = String.format("%1$s:%2$s", entId + ":" + tableName, primaryKey);
                    operations.opsForHash().putAll(hashKey, dataRow);
                    // 存储主键集合，以当前时间戳作为分值
                    long stampTime = DateUtils.getCurrentTimeStamps();
                    
                    String zsetKey = entId + ":" + tableName;
                    // Re-inserting the same key only replaces its score, so the row moves to the
                    // newest position that onQueryPage reads in desc order.
                    operations.opsForZSet().add(zsetKey, primaryKey, stampTime);
                    
                    // 存储索引集合
                    if (indexFields != null)
                    {
                        for (int i = 0; i < indexFields.size(); i++)
                        {
                            // 索引集合键，按照索引字段值存放
                            String indexKey = entId + ":" + tableName + ":" + indexFields.get(i)
                                + ":" + dataRow.get(indexFields.get(i));
                            // One set per distinct field value, e.g. city "SH" adds "42" to
                            // "7:orders:city:SH"; a value converted from null above gives a key
                            // ending in ":".
                            operations.opsForSet().add(indexKey, primaryKey);
                        }
                    }

                    // Registers the table in a set, so writing many rows of one table still leaves
                    // a single entry.
                    operations.opsForSet().add(RedisConstant.REDIS_TABLE, entId + ":" + tableName);
                    
                 // 设置相关key有效期
                    if (seconds > 0)
                    {
                    	// Expires are queued in the same transaction, after the registry add, so
                    	// they run only when the writes run.
                    	setKeyExpire(operations, entId + ":" + tableName, dataRow, indexFields, hashKey, zsetKey, seconds);
                    }
                    
                    // With two index fields and seconds > 0 the replies are: 0 putAll, 1 zset add,
                    // 2–3 index adds, 4 registry add, 5–8 the four expires; only positions 0 to 3
                    // are checked below.
                    return operations.exec();
                }
            });
            logger.info("...  insertData transaction result: " + results.toString());
            
            // An empty reply list means EXEC gave nothing back, and the whole write is reported
            // with the transaction error.
            if (CollectionUtils.isEmpty(results))
            {
                error = RedisConstant.REDIS_TRANS_EXE_ERROR;
                code = RedisConstant.FAILURE_CODE;
            }
            else
            {
                // 处理业务数据错误
                if (!results.get(0).equals("OK"))
                {
                    // Position 0 is the putAll reply, which the code expects to be "OK"; anything
                    // else marks the hash write as failed.
                    error = entId + ":" + tableName + ":" + primaryKey
                        + "--" + RedisConstant.HASH_OPERATE_ERROR;
                    code = RedisConstant.FAILURE_CODE;
                }
                
                // 处理时间戳错误
                if (!(results.get(1) instanceof Long))
                {
                    // Messages are chained with "||", e.g. hash and zset failures for key 42 give
                    // "7:orders:42--<hash error>||7:orders:42--<zset error>".
                    if ("".equals(error))
                    {
                        error = entId + ":" + tableName + ":" + primaryKey
                            + "--" + RedisConstant.ZSET_OPERATE_ERROR;
                    }
                    else
                    {
                        error += "||" + entId + ":" + tableName + ":" + primaryKey
                            + "--" + RedisConstant.ZSET_OPERATE_ERROR;
                    }
                    code = RedisConstant.FAILURE_CODE;
                }
                
                // 处理索引字段错误
                if (indexFields != null)
                {
                    // Index replies start at position 2, one per field in list order; the registry
                    // add and expire replies that follow are not inspected.
                    for (int i = 0; i < indexFields.size(); i++)
                    {
                        if (!(results.get(2 + i) instanceof Long))
                        {
                            if ("".equals(error))
                            {
                                error = entId + ":" + tableName + ":" + primaryKey
                                    + "--" + RedisConstant.INDEXSET_OPERATE_ERROR;
                            }
                            else
                            {
                                error += "||" + entId + ":" + tableName + ":" + primaryKey
                                    + "--" + RedisConstant.INDEXSET_OPERATE_ERROR;
                            }
                            code = RedisConstant.FAILURE_CODE;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including the validation ones above, ends here; its message becomes
            // the error text and the code becomes failure.
            logger.error(entId + ":" + tableName + ":" + primaryKey + "insertData执行异常------errorMessage:"
                + e.getMessage());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
            code = RedisConstant.FAILURE_CODE;
        }
        finally
        {
            // Runs on both the normal and the exception path, so the returned map always holds
            // both "code" and "error".
            resultMap.put("code", code);
            resultMap.put("error", error);
        }
        long endTime = System.currentTimeMillis();
        logger.info("onRowInsert执行时间【{}】", endTime-startTime);
        // Monitoring runs on failure or when the call took more than 1000 ms; it happens after
        // resultMap is filled and cannot change it.
        if(RedisConstant.FAILURE_CODE.equals(code) || (endTime - startTime) > 1000)
        {
           try {
               // Each helper gets the current time so its own log line reports only its own
               // duration.
               String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
               String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
               SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
               SysMonitorUtils.logSystemInfo();
           } catch (Exception e) {
                // A monitoring failure is only logged; the write result already decided is still
                // returned.
                logger.error(e.getMessage(), e);
           } 
        }
        
        return resultMap;
        
    }
    
    /**
     * 新增或者更新数据行记录
     *
     * @param updateRow
     * @param insertRow
     * @param seconds
     * @return
     */
    public Map<String, String> onRowUpsert(final long entId, final String tableName, final Map<String, Object> updateRow,
    		final Map<String, Object> insertRow, final String primaryKey,
            final List<String> indexFields, final int seconds)
    {
    	long startTime = System.currentTimeMillis();
    	String code = RedisConstant.SUCCESS_CODE;
    	
    	String error = "";
    	
    	List<Object> results = null;
    	
    	Map<String, String> resultMap = new HashMap<String, String>();
    	try
        {
            // 主键字段不能为null值和空字符串
    		if (primaryKey == null || "".equals(primaryKey))
            {
                throw new Exception("数据主键不能为空！");
            }
            
            // 索引字段不能包含null值和空字符串的索引字段
            if ((indexFields != null) && ListUtils.checkIsEmpty(indexFields))
            {
                throw new Exception(RedisConstant.INDEX_COLUMN_ERROR);
            }
            
          //将所有的null值转换为空字符串
            for (Map.Entry<String, Object> en : updateRow.entrySet())
            {
                // Same in-place conversion as in onRowInsert, applied to updateRow, which is later
                // written to the hash and used for index keys.
                if (null == en.getValue())
                {
                	en.setValue("");
                    continue;
                }
                en.setValue(en.getValue().toString());
            }
            
          //查询出原有的主记录数据
            Map<String,String> data = opsForHash.entries(entId + ":" + tableName + ":" + primaryKey);
            
          //如果主记录数据不存在，将insertRow中的数据合并到updateRow中
            if(data == null || data.isEmpty())
            {
            	//null值转为空字符串
            	for (Map.Entry<String, Object> en : insertRow.entrySet())
                {
                    // Runs only when no stored hash was found; insertRow values are put over
                    // updateRow's, so on a shared key the insert value wins, e.g. updateRow status
                    // "A" and insertRow status "B" write "B".
                    if (null == en.getValue())
                    {
                        updateRow.put(en.getKey(), "");
                        continue;
                    }
                    updateRow.put(en.getKey(), en.getValue().toString());
                }
            }
            
            // An index field that updateRow leaves out keeps the stored value, so the row stays in its index set.
            if (indexFields != null)
            {
                // When a field is in neither updateRow nor the stored data, updateRow has no entry
                // for it and the new index key ends in ":null".
                for (String field : indexFields)
                {
                    if (!updateRow.containsKey(field) && data.containsKey(field))
                    {
                        updateRow.put(field, data.get(field));
                    }
                }
            }
            
            // redis事务，用原子性操作将数据写入到主键存储集合
            results = stringRedisTemplate.execute(new SessionCallback<List<Object>>()
            {
            	  @SuppressWarnings({ "rawtypes", "unchecked" })
                  @Override
                  public List<Object> execute(RedisOperations operations)
                      throws DataAccessException
                  {
                      // The stored row was read before this transaction, so the index removals
                      // below use the values seen at that earlier read.
                      operations.multi();
                      // 存储主键对象值
                      String hashKey = entId + ":" + tableName + ":" + primaryKey;
                      // putAll only sets the given fields; stored fields missing from updateRow
                      // keep their old values in the hash.
                      operations.opsForHash().putAll(hashKey, updateRow);

                      
                      // 存储主键集合，以当前时间戳作为分值
                      long stampTime = DateUtils.getCurrentTimeStamps();
                      
                      String zsetKey = entId + ":" + tableName;
                      // Every upsert refreshes the key's score to the current timestamp, which
                      // moves it to the newest end of the sorted set.
                      operations.opsForZSet().add(zsetKey, primaryKey, stampTime);
                      
                      // 存储索引集合
                      if (indexFields != null)
                      {
                          for (int i = 0; i < indexFields.size(); i++)
                          {
                        	  
                            //如果原始数据存在，则需要删除原来的索引列对应表数据，设置新的索引列对应表数据
                              if(data != null)
                              {
	                              // Moves the key between index sets: old city "SH" and new city
	                              // "BJ" remove "42" from "7:orders:city:SH" and add it to
	                              // "7:orders:city:BJ". If no row was stored, the old value is
	                              // null and the removal targets a key ending in ":null".
	                              String columnKey = entId + ":" + tableName + ":" + indexFields.get(i)
	                              + ":" + data.get(indexFields.get(i));
	                              operations.opsForSet().remove(columnKey, primaryKey);
                              }
                              
                            // 索引集合键，按照索引字段值存放
                              String indexKey = entId + ":" + tableName + ":" + indexFields.get(i)
                                  + ":" + updateRow.get(indexFields.get(i));
                              // When the field value is unchanged, the remove and add hit the same
                              // set, so the key stays in it.
                              operations.opsForSet().add(indexKey, primaryKey);
                          }
                      }

                      // Registers the table name in the same way as onRowInsert.
                      operations.opsForSet().add(RedisConstant.REDIS_TABLE, entId + ":" + tableName);
                      
                      if (seconds > 0)
                      {
                      	// Expiry index keys come from updateRow, the new values, so the old index
                      	// sets left behind keep their own expiry.
                      	setKeyExpire(operations, entId + ":" + tableName, updateRow, indexFields, hashKey, zsetKey, seconds);
                      }
                      
                      // With two index fields the replies are: 0 putAll, 1 zset add, 2 remove and
                      // 3 add for the first field, 4 and 5 for the second, then the registry add
                      // and any expires.
                      return operations.exec();
                }
            });
            
            logger.info("...  updateData transaction result: " + results.toString());
            
            if (CollectionUtils.isEmpty(results))
            {
                error = RedisConstant.REDIS_TRANS_EXE_ERROR;
                code = RedisConstant.FAILURE_CODE;
            }
            else
            {
                // Position 0 is the putAll reply, expected to be "OK", as in onRowInsert.
                if (!results.get(0).equals("OK"))
                {
                    error = entId + ":" + tableName + ":" + primaryKey
                        + "--" + RedisConstant.HASH_OPERATE_ERROR;
                    code = RedisConstant.FAILURE_CODE;
                }
                
                if (!(results.get(1) instanceof Long))
                {
                    if ("".equals(error))
                    {
                        error = entId + ":" + tableName + ":" + primaryKey
                            + "--" + RedisConstant.ZSET_OPERATE_ERROR;
                    }
                    else
                    {
                        error += "||" + entId + ":" + tableName + ":" + primaryKey
                            + "--" + RedisConstant.ZSET_OPERATE_ERROR;
                    }
                    code = RedisConstant.FAILURE_CODE;
                }
                
                // 处理索引字段错误
                if (indexFields != null)
                {
                    // Each field queued a remove and an add, so 2 × fields replies follow the
                    // first two, e.g. 3 fields are checked at positions 2 through 7.
                    for (int i = 0; i < indexFields.size() * 2; i++)
                    {
                        if (!(results.get(2 + i) instanceof Long))
                        {
                            if ("".equals(error))
                            {
                                error = entId + ":" + tableName + ":" + primaryKey
                                    + "--" + RedisConstant.INDEXSET_OPERATE_ERROR;
                            }
                            else
                            {
                                error += "||" + entId + ":" + tableName + ":" + primaryKey
                                    + "--" + RedisConstant.INDEXSET_OPERATE_ERROR;
                            }
                            code = RedisConstant.FAILURE_CODE;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(entId + ":" + tableName + ":" + primaryKey + "updateData执行异常------errorMessage:"
                + e.getMessage());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
            code = RedisConstant.FAILURE_CODE;
        }
        finally
        {
            resultMap.put("code", code);
            resultMap.put("error", error);
        }
        long endTime = System.currentTimeMillis();
        logger.info("onRowUpsert执行时间【{}】", endTime-startTime);
        // Same monitoring rule as onRowInsert: failure or more than 1000 ms.
        if(RedisConstant.FAILURE_CODE.equals(code) || (endTime - startTime) > 1000)
        {
           try {
               String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
               String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
               SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
               SysMonitorUtils.logSystemInfo();
           } catch (Exception e) {
                logger.error(e.getMessage(), e);
           } 
        }
        
        return resultMap;
    }

    /**
     * 删除一条记录
     *
     * @param primaryKey
     * @param indexFields
     * @return
     */
    public Map<String, String> onRowDelete(final long entId, final String tableName, final String primaryKey,
        final List<String> indexFields)
    {
    	long startTime = System.currentTimeMillis();
        String code = RedisConstant.SUCCESS_CODE;
        
        String error = "";
        
        List<Object> results = null;
        
        Map<String, String> resultMap = new HashMap<String, String>();
        try
        {
            // 主键字段不能为null值和空字符串
    		if (primaryKey == null || "".equals(primaryKey))
            {
                throw new Exception("数据主键不能为空！");
            }
            
            // 索引字段不能包含null值和空字符串的索引字段
            if ((indexFields != null) && ListUtils.checkIsEmpty(indexFields))
            {
                throw new Exception(RedisConstant.INDEX_COLUMN_ERROR);
            }
            
          //查询出主记录数据，用于定位索引集合
            Map<String,String> data = opsForHash.entries(entId + ":" + tableName + ":" + primaryKey);
            
            // redis事务，用原子性操作删除主键存储集合中的数据
            results = stringRedisTemplate.execute(new SessionCallback<List<Object>>()
            {
                @Override
                public List<Object> execute(RedisOperations operations)
                    throws DataAccessException
                {
                    // The stored row was read before MULTI, because inside the transaction a read
                    // is only queued and gives no values to build index keys from.
                    operations.multi();
                    // 删除主键对象值
                    operations.delete(entId + ":" + tableName + ":" + primaryKey);
                    
                    // Takes the key out of the table's sorted set, so paging and isTableExists
                    // stop counting it.
                    operations.opsForZSet().remove(entId + ":" + tableName, primaryKey);
                    
                    // 删除索引集合中的主键
                    if (indexFields != null)
                    {
                        for (int i = 0; i < indexFields.size(); i++)
                        {
                            if(data != null)
                            {
                                // 索引集合键，按照索引字段值存放
                                String columnKey = entId + ":" + tableName + ":" + indexFields.get(i)
                                + ":" + data.get(indexFields.get(i));
                                // Uses the stored value to find the set, e.g. city "SH" removes
                                // "42" from "7:orders:city:SH"; if no row was stored the key ends
                                // in ":null".
                                operations.opsForSet().remove(columnKey, primaryKey);
                            }
                        }
                    }
                    
                    // The transaction must be finished first: zCard below then runs normally on
                    // the same connection and sees the count after this delete.
                    List<Object> execResults = operations.exec();
                    // The table leaves redis_table only when no row of it is left.
                    if (operations.opsForZSet().zCard(entId + ":" + tableName) == 0)
                    {
                        // Example: deleting the last key of "7:orders" makes zCard 0, so
                        // "7:orders" leaves the registry; this removal is outside the transaction
                        // and its reply is not in execResults.
                        operations.opsForSet().remove(RedisConstant.REDIS_TABLE, entId + ":" + tableName);
                    }
                    return execResults;
                }
            });
            logger.info("...  deleteData transaction result: " + results.toString());
            
            if (CollectionUtils.isEmpty(results))
            {
                error = RedisConstant.REDIS_TRANS_EXE_ERROR;
                code = RedisConstant.FAILURE_CODE;
            }
            else
            {
                // Position 0 is the delete reply, which the code expects to be a Long count of
                // removed keys.
                if (!(results.get(0) instanceof Long))
                {
                    error = entId + ":" + tableName + ":" + primaryKey
                        + "--" + RedisConstant.HASH_OPERATE_ERROR;
                    code = RedisConstant.FAILURE_CODE;
                }
                
                if (!(results.get(1) instanceof Long))
                {
                    if ("".equals(error))
                    {
                        error = entId + ":" + tableName + ":" + primaryKey
                            + "--" + RedisConstant.ZSET_OPERATE_ERROR;
                    }
                    else
                    {
                        error += "||" + entId + ":" + tableName + ":" + primaryKey
                            + "--" + RedisConstant.ZSET_OPERATE_ERROR;
                    }
                    code = RedisConstant.FAILURE_CODE;
                }
                
                // 处理索引字段错误
                if (indexFields != null)
                {
                    // Index replies start at position 2, one per field; they exist only when data
                    // was non-null in the transaction.
                    for (int i = 0; i < indexFields.size(); i++)
                    {
                        if (!(results.get(2 + i) instanceof Long))
                        {
                            if ("".equals(error))
                            {
                                error = entId + ":" + tableName + ":" + primaryKey
                                    + "--" + RedisConstant.INDEXSET_OPERATE_ERROR;
                            }
                            else
                            {
                                error += "||" + entId + ":" + tableName + ":" + primaryKey
                                    + "--" + RedisConstant.INDEXSET_OPERATE_ERROR;
                            }
                            code = RedisConstant.FAILURE_CODE;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(entId + ":" + tableName + ":" + primaryKey + "deleteData执行异常------errorMessage:"
                + e.getMessage());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
            code = RedisConstant.FAILURE_CODE;
        }
        finally
        {
            resultMap.put("code", code);
            resultMap.put("error", error);
        }
        long endTime = System.currentTimeMillis();
        logger.info("onRowDelete执行时间【{}】", endTime-startTime);
        // Unlike the writers above, delete only logs system info, and only on failure; no time
        // threshold, slow log or INFO is used.
        if(RedisConstant.FAILURE_CODE.equals(code))
        {
           SysMonitorUtils.logSystemInfo();
        }
        
        return resultMap;
    }

    /**
     * 按照id字段查询数据
     * 
     * @param id 需要查询的ID
     * @return Map<String, String> 数据对象
     **/
    public Map<String, String> onQueryById(long entId, String tableName, String id)
    {

        String error = null;
        long startTime = System.currentTimeMillis();
        
        // Starts as an empty map so that a failed read returns an empty map rather than null.
        Map<String, String> dataMap = new HashMap<String, String>();
        try
        {
            //按hash读取整条记录
        	dataMap = opsForHash.entries(entId + ":" + tableName + ":" + id);
        }
        catch (Exception e)
        {
            logger.info(entId + ":" + tableName + ":" + id + " ----queryDataById执行异常, errorMessage:" + e.getMessage());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
        } finally {
            // Releases any connection bound to the current thread by this template's factory, on
            // both paths.
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryById执行时间【{}】", endTime-startTime);
        // Only elapsed time triggers monitoring here; a failure that stays under 1000 ms logs
        // nothing extra.
        if((endTime - startTime) > 1000)
        {
           try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
           } catch (Exception e) {
                logger.error(e.getMessage(), e);
           }
        }
       return dataMap;
    }
    
    /**
     * Reads whole rows for a list of ids: several ids go through one pipeline, a single id through
     * one direct hash read, and an empty list gives an empty result. With several ids the list
     * holds one reply per id in the order of ids.
     */
    public List<Object> onQueryByIdList(long entId, String tableName, List<String> ids){
        
        String error = null;
        long startTime = System.currentTimeMillis();
        List<Object> dataList = new ArrayList<>();
        try
        {
            if(ids.size()>1){
                dataList = stringRedisTemplate.executePipelined(
                        new RedisCallback<Object>() {
                            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                                // The cast works because a StringRedisTemplate hands its callbacks
                                // a string-typed connection wrapper.
                                StringRedisConnection stringRedisConn = (StringRedisConnection) connection;
                                for (String id : ids)
                                {
                                    String key = entId + ":" + tableName + ":" + id;
                                    stringRedisConn.hGetAll(key);
                                }
                                // executePipelined requires the callback to return null; the
                                // template itself collects the queued replies into the result
                                // list.
                                return null;
                            }
                        });
            }else if(ids.size() == 1){
                // One id skips the pipeline and adds its map directly, so the list still holds
                // exactly one entry.
                String id = ids.get(0);
                Map<String, String> map = opsForHash.entries(entId + ":" + tableName + ":" + id);
                dataList.add(map);
            }
        }
        catch (Exception e)
        {
            logger.info(entId + ":" + tableName + ":" + ids + " ----onQueryByIdList1执行异常, errorMessage:" + e.getMessage());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryByIdList执行时间【{}】", endTime-startTime);
        // Here both a caught error and a duration over 1000 ms trigger monitoring, including
        // system info.
        if(error != null || (endTime - startTime) > 1000)
        {
           try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
                SysMonitorUtils.logSystemInfo();
           } catch (Exception e) {
               logger.error(e.getMessage(), e);
           } 
        }

       return dataList;
    }

    /**
     * 根据条件进行范围查询
     * 
     * @param sort 排序条件
     * @param start 开始索引
     * @param count 区间范围
     * @param tableName 表名
     * @return List<Map<String, String>> 数据集合
     **/
    public List<Map<String, String>> onQueryPage(long entId, String tableName, int start, int count, RedisConstant.Sort sort)
    {
        String error = null;
        long startTime = System.currentTimeMillis();
        
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try
        {
            // 主键集合
            Set<String> set = new HashSet<String>();
            // start is 1-based: start 3 with count 5 becomes rank 2, and stop becomes 6, giving
            // five keys.
            start = start - 1;
            // With count 0 and start 1, stop becomes -1, which Redis reads as the last rank, so
            // the whole set is returned.
            int stop = start + count - 1;

            // Scores are write timestamps, so asc returns the oldest rows first and any other sort
            // value returns the newest first.
            if (sort == RedisConstant.Sort.asc)
            {
                set = opsForZSet.range(entId + ":" + tableName, start, stop);
            }
            else
            {
                set = opsForZSet.reverseRange(entId + ":" + tableName, start, stop);
            }
            if (set.size() > 0)
            {
               
                for (String id : set)
                {
                    // Each key costs one separate hash read; if an exception occurs mid-loop, the
                    // rows read so far stay in the returned list.
                    Map<String,String> map = opsForHash.entries(entId + ":" + tableName + ":"+ id); 
                    list.add(map);
                }
            }

        }
        catch (Exception e)
        {
            // The logged start is the already decremented 0-based value.
            logger.error("onQueryPage执行异常, 查询条件: sort--" + sort + ",start--" + start + ",count-"
                + "-" + count + ", tableName--" + (entId + ":" + tableName));
            logger.error(e.getMessage(), e);
            error = e.getMessage();
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryPage执行时间【{}】", endTime-startTime);
        if((endTime - startTime) > 1000)
        {
           try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
           } catch (Exception e) {
               logger.error(e.getMessage(), e);
           } 
        }
        return list;
    }

    /**
     * 根据查询条件进行分页查询后数据id的集合
     * 
     * @param query 查询条件
     * @param otherKeys 查询条件集合
     * @param sort 排序标准
     * @param start 起始位置
     * @param count 长度
     * @return List<String> 数据id的集合
     **/
    public List<String> onQueryPageByCondition(long entId, RedisConstant.Sort sort, String itemName,
        int start, int count, String query, List<String> otherKeys)
    {
        // The itemName parameter hides the field of the same name and is used only in the error
        // log.
        String error = null;
        long startTime = System.currentTimeMillis();
        
        List<String> result = new ArrayList<String>();
        // The query set is intersected with every set in otherKeys into a fresh key; the random
        // UUID keeps concurrent calls from writing into the same key.
        try
        {
            // 每次搜索使用新的临时key，用完后删除
            String temp_store_key = "tmpinstore:" + UUID.randomUUID().toString();
            // 存入临时集合中
            opsForSet.intersectAndStore(query, otherKeys, temp_store_key);
            // 设置默认最大返回数量为500
            if (count <= 0)
            {
                // A count of zero or below is replaced by 500, so the call never asks for an
                // unbounded page.
                count = 500;
            }

            // LuaUtil builds the SORT request over the temporary key from the sort order, start
            // and count.
            SortQuery<String> sortQuery = LuaUtil.getSortQuery(temp_store_key, null, sort, start, count);
            // The inner finally deletes the temporary set even when SORT throws, so it is not left
            // in Redis.
            try
            {
                result = stringRedisTemplate.sort(sortQuery);
            }
            finally
            {
                // 删除临时集合
                stringRedisTemplate.delete(temp_store_key);
            }
        }
        catch (Exception e)
        {
            // Failure returns null here, while the other readers return an empty collection.
            result = null;
            logger.error("queryByCondition执行异常, 查询条件: sort--" + sort + ",itemName--"
                + itemName + ",start--" + start + ",count-" + "-" + count + ",qurey--" + query + ",otherKeys"
                + otherKeys.toString());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryPageByCondition执行时间【{}】", endTime-startTime);
        if((endTime - startTime) > 1000)
        {
           try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
           } catch (Exception e) {
               logger.error(e.getMessage(), e);
           } 
        }
        return result;
    }

    /**
     * 根据查询条件获取条数
     * 
     * @param query 查询条件
     * @param otherKeys 其他键值
     * @return Long 条数
     **/
    public Long onCount(long entId, String itemName, String query, List<String> otherKeys)
    {
        String error = null;
        long startTime = System.currentTimeMillis();
        
        // Starts at 0, so a failure also returns 0 and looks the same as an empty intersection.
        Long response = 0L;
        try
        {
            // 每次搜索使用新的临时key，用完后删除
            String temp_store_key = "tmpinstore:" + UUID.randomUUID().toString();
            // SINTERSTORE replies with the size of the stored set, so the count needs no member
            // reads; the temporary key is deleted right after, not in a finally block.
            response = opsForSet.intersectAndStore(query, otherKeys, temp_store_key);
            // 删除临时集合
            stringRedisTemplate.delete(temp_store_key);
        }
        catch (Exception e)
        {
            logger.error("onCount执行异常, 查询条件: query--" + query + ",otherKeys--"
                + otherKeys.toString());
            logger.error(e.getMessage(), e);
            error = e.getMessage();
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onCount执行时间【{}】", endTime-startTime);
        if((endTime - startTime) > 1000)
        {
           try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
           } catch (Exception e) {
               logger.error(e.getMessage(), e);
           } 
        }

        return response;
    }

    /**
     * 判断表是否存在
     * 
     * @param tableName 表名
     */
    public boolean isTableExists(long entId, String tableName)
    {
        // No try block here: a Redis failure reaches the caller as an exception, and no connection
        // is unbound.
        boolean isExists = true;
            // A table counts as existing only while its sorted set holds at least one key; after
            // onRowDelete removes the last one, this returns false.
            long count = opsForZSet.size(entId + ":" + tableName);

            // 判断当前表是不是存在
            if (count == 0)
            {
                isExists = false;
            }

        return isExists;
    }

    /**
     * 根据lua脚本来执行条件查询
     * 
     * @param fieldList 字段列表
     * @param operatorList 操作符列表
     * @param argslist 值列表
     * @return List<String> 集合
     **/

    public List<String> onQueryIdsByLua(long entId, String tableName,List<String> fieldList, List<String> operatorList,
        List<Object> argslist)
    {
        String error = null;
        long startTime = System.currentTimeMillis();
        
        // The prefixed table name and the three condition lists are built into the script text by
        // LuaUtil.
        String script = LuaUtil.createLuaScript(entId + ":" + tableName, fieldList, operatorList, argslist);
        // 获取加载后脚本对象
        DefaultRedisScript<List> redisScript = new DefaultRedisScript<List>();
        // 设置脚本
        redisScript.setScriptText(script);
        // 设置类型
        redisScript.setResultType(List.class);
        // The script gets one key and one argument, both empty strings, so the conditions reach
        // Redis only through the script text built above.
        List<String> list = new ArrayList<String>();
        list.add("");
        // Stays null when execution fails, so callers get null rather than an empty list.
        List<String> resultIds = null;
        try
        {
            resultIds = stringRedisTemplate.execute(redisScript, list, "");
        }
        catch (Exception e)
        {
            logger.error("onQueryIdsByLua执行异常...");
            logger.error(e.getMessage(), e);
            error = e.getMessage();
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        long endTime = System.currentTimeMillis();
        logger.info("onQueryIdsByLua执行时间【{}】", endTime-startTime);
        if((endTime - startTime) > 1000)
        {
           try {
                String slowLog = getSlowLog(stringRedisTemplate, System.currentTimeMillis());
                String redisInfo = getRedisInfo(stringRedisTemplate, System.currentTimeMillis());
                SysMonitorUtils.logRedisInfo(redisInfo, slowLog);
           } catch (Exception e) {
               logger.error(e.getMessage(), e);
           } 
        }

        return resultIds;
    }
    
    /**
     * 获取redis的info信息
     * 
     * @param stringRedisTemplate
     * @param startTime
     * @return
     */
    public String getRedisInfo(final StringRedisTemplate stringRedisTemplate,final long startTime) {

        // Starts empty, so a failure returns "" while a success returns the INFO output as JSON.
        String redisInfo = "";
        try {
            redisInfo = String.valueOf(stringRedisTemplate.execute(new RedisCallback<Object>() {
                public String doInRedis(RedisConnection connection) throws DataAccessException {
                    // The cast relies on the StringRedisTemplate wrapping each callback's
                    // connection in a string-typed one.
                    StringRedisConnection stringRedisConn = (StringRedisConnection) connection;
                    return JSONObject.toJSONString(stringRedisConn.info());
                }

            }));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        // startTime comes from the caller; the callers here pass the current time, so this logs
        // only this call's duration.
        logger.info("get redisInfo【{}】", System.currentTimeMillis() - startTime);
        return redisInfo;
    }
    
    /**
     * 获取redis的慢操作日志
     * 
     * @param stringRedisTemplate
     * @param startTime
     * @return
     */
    public String getSlowLog(final StringRedisTemplate stringRedisTemplate,final long startTime) {

        String slowLog = "";
        try {
            slowLog = String.valueOf(stringRedisTemplate.execute(new RedisCallback<Object>() {
                public String doInRedis(RedisConnection connection) throws DataAccessException {
                    StringRedisConnection stringRedisConn = (StringRedisConnection) connection;
                    // Sends SLOWLOG GET 10 as a raw command, asking for at most the ten most
                    // recent slow log entries.
                    @SuppressWarnings("unchecked")
                    List<Object> objectList = (List<Object>) stringRedisConn.execute("SLOWLOG", "GET", "10");
                    // A null or empty reply gives "", the same value as a failed call.
                    if (null == objectList || objectList.isEmpty()) {
                        return "";
                    }
                    // The Jedis Slowlog class turns the raw nested replies into entry objects,
                    // which are then written out as JSON.
                    List<Slowlog> result = Slowlog.from(objectList);
                    // 返回慢查询命令
                    return JSONObject.toJSONString(result);
                }

            }));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            RedisConnectionUtils.unbindConnection(stringRedisTemplate.getConnectionFactory());
        }
        logger.info("get getSlowLog【{}】", System.currentTimeMillis() - startTime);
        return slowLog;
    }
}
