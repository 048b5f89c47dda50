/*
 * Runs RedisClient's table operations against a live Redis with ENT 77 as the first part of every
 * key. A row of table user with id 1 lives in hash 77:user:1, its id is scored in sorted set
 * 77:user, each indexed field value has a set such as 77:user:city:sh, and the table name joins
 * redis_table. setUp deletes these first, and assertions read Redis directly through the template.
 */
package com.calnotor.redis.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.alibaba.fastjson.JSON;
import com.calnotor.redis.constant.RedisConstant;

/**
 * Builds the client as a caller does and runs each table operation against the Redis on localhost.
 */
public class RedisClientTest {
    private static final long ENT = 77;

    private JedisConnectionFactory factory;
    private StringRedisTemplate template;
    private RedisClient client;

    @Before
    public void setUp() {
        factory = new JedisConnectionFactory();
        factory.setHostName(System.getProperty("redis.host", "localhost"));
        factory.setPort(Integer.getInteger("redis.port", 6379));
        // Turns off Spring's conversion of pipeline and transaction results.
        factory.setConvertPipelineAndTxResults(false);
        // The factory must be initialised before the template gets a connection from it.
        factory.afterPropertiesSet();
        template = new StringRedisTemplate(factory);
        // Removes every key under 77: and this test's table names from redis_table, left over from
        // earlier runs.
        template.delete(template.keys(ENT + ":*"));
        template.opsForSet().remove("redis_table", ENT + ":user", ENT + ":never");
        client = new RedisClient(template);
    }

    @After
    public void tearDown() {
        factory.destroy();
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Inserts a user row indexed on name and city with an expiry argument of 0.
     */
    private Map<String, String> insert(String id, String name, String city) {
        return client.onRowInsert(ENT, "user", row("id", id, "name", name, "city", city),
                id, Arrays.asList("name", "city"), 0);
    }

    /**
     * The result map a successful write returns.
     */
    private Map<String, String> ok() {
        Map<String, String> ok = new HashMap<>();
        ok.put("code", "0");
        ok.put("error", "");
        return ok;
    }

    @Test
    public void insertWritesRowIdsIndexesAndExpiry() {
        // Non-string values are stored as strings and a null as an empty string, so age 30 becomes
        // "30" and note becomes "".
        Map<String, String> result = client.onRowInsert(ENT, "user", row("id", "1", "age", 30, "note", null),
                "1", Collections.singletonList("age"), 100);

        assertEquals(ok(), result);
        assertEquals(row("id", "1", "age", "30", "note", ""), new HashMap<Object, Object>(template.opsForHash().entries("77:user:1")));
        // The score is the insert time in milliseconds, so it is positive.
        assertTrue(template.opsForZSet().score("77:user", "1") > 0);
        assertTrue(template.opsForSet().isMember("77:user:age:30", "1"));
        assertTrue(template.opsForSet().isMember("redis_table", "77:user"));
        // An expiry of 100 puts a time to live on the hash, the sorted set and the index set.
        for (String key : new String[] {"77:user:1", "77:user", "77:user:age:30"}) {
            assertTrue(key, template.getExpire(key) > 0);
        }
    }

    @Test
    public void writesRejectAMissingKeyOrAnEmptyIndexField() {
        List<String> badIndex = Arrays.asList("name", "");
        Map<String, String> noKey = client.onRowInsert(ENT, "user", row("name", "a"), "", null, 0);
        assertEquals("-1", noKey.get("code"));
        assertEquals("数据主键不能为空！", noKey.get("error"));
        // An index list holding an empty name is rejected alike by insert, upsert and delete, and
        // nothing is written.
        for (Map<String, String> result : Arrays.asList(
                client.onRowInsert(ENT, "user", row("name", "a"), "1", badIndex, 0),
                client.onRowUpsert(ENT, "user", row("name", "a"), row(), "1", badIndex, 0),
                client.onRowDelete(ENT, "user", "1", badIndex))) {
            assertEquals("-1", result.get("code"));
            assertEquals(RedisConstant.INDEX_COLUMN_ERROR, result.get("error"));
        }
        assertFalse(template.hasKey("77:user:1"));
    }

    @Test
    public void transactionChecksReportWhichWriteFailed() {
        // A key of the wrong type makes its command fail inside MULTI while the others succeed.
        template.opsForValue().set("77:user:1", "x");
        // The string at 77:user:1 makes the hash write fail, and the error names the row key
        // before the hash error text.
        Map<String, String> hash = insert("1", "ann", "sh");
        assertEquals("-1", hash.get("code"));
        assertEquals("77:user:1--" + RedisConstant.HASH_OPERATE_ERROR, hash.get("error"));

        template.opsForValue().set("77:user", "x");
        template.opsForValue().set("77:user:city:sh", "x");
        Map<String, String> both = insert("2", "bob", "sh");
        assertEquals("-1", both.get("code"));
        // Two failed writes are joined with || in the order sorted set, then index set, each
        // prefixed with the row key.
        assertEquals("77:user:2--" + RedisConstant.ZSET_OPERATE_ERROR + "||77:user:2--" + RedisConstant.INDEXSET_OPERATE_ERROR,
                both.get("error"));
    }

    @Test
    public void upsertOverwritesAndMovesTheIndex() {
        insert("1", "ann", "sh");
        // For an existing row only the first map is applied, so id 9 and age 1 from the second map
        // are not written, and the name index moves from ann to amy.
        assertEquals(ok(), client.onRowUpsert(ENT, "user", row("name", "amy"), row("id", "9", "age", "1"),
                "1", Arrays.asList("name"), 0));
        assertEquals("{city=sh, id=1, name=amy}", new TreeMap<>(template.opsForHash().entries("77:user:1")).toString());
        assertFalse(template.opsForSet().isMember("77:user:name:ann", "1"));
        assertTrue(template.opsForSet().isMember("77:user:name:amy", "1"));
        // An index field that the update leaves out keeps its stored value and its set.
        assertEquals(ok(), client.onRowUpsert(ENT, "user", row("name", "amy"), row(), "1", Arrays.asList("name", "city"), 0));
        assertTrue(template.opsForSet().isMember("77:user:city:sh", "1"));

        // For a new row the second map is merged with the first, a null again stored as an empty
        // string.
        assertEquals(ok(), client.onRowUpsert(ENT, "user", row("name", "cid"), row("id", "2", "age", null),
                "2", Arrays.asList("name"), 0));
        assertEquals("{age=, id=2, name=cid}", new TreeMap<>(template.opsForHash().entries("77:user:2")).toString());
        assertTrue(template.opsForSet().isMember("77:user:name:cid", "2"));
    }

    @Test
    public void deleteRemovesRowIdAndIndexes() {
        insert("1", "ann", "sh");
        insert("2", "bob", "sh");
        assertEquals(ok(), client.onRowDelete(ENT, "user", "1", Arrays.asList("name", "city")));
        assertFalse(template.hasKey("77:user:1"));
        assertEquals(Collections.singleton("2"), template.opsForZSet().range("77:user", 0, -1));
        // Removing id 1 empties name:ann, which Redis then drops, while city:sh keeps id 2.
        assertFalse(template.hasKey("77:user:name:ann"));
        assertEquals(Collections.singleton("2"), template.opsForSet().members("77:user:city:sh"));
    }

    @Test
    public void queryByIdAndByIdList() {
        insert("1", "ann", "sh");
        insert("2", "bob", "bj");
        assertEquals("ann", client.onQueryById(ENT, "user", "1").get("name"));
        // A missing id gives an empty map, not null.
        assertTrue(client.onQueryById(ENT, "user", "3").isEmpty());

        List<Object> one = client.onQueryByIdList(ENT, "user", Arrays.asList("2"));
        assertEquals("bob", ((Map<?, ?>) one.get(0)).get("name"));
        // The list answer keeps the requested order and holds an empty map in the slot of a
        // missing id.
        List<Object> several = client.onQueryByIdList(ENT, "user", Arrays.asList("2", "3", "1"));
        assertEquals(3, several.size());
        assertEquals("bob", ((Map<?, ?>) several.get(0)).get("name"));
        assertTrue(((Map<?, ?>) several.get(1)).isEmpty());
        assertEquals("ann", ((Map<?, ?>) several.get(2)).get("name"));
    }

    @Test
    public void pageOrdersByInsertTime() throws Exception {
        // Ids go in against their alphabetical order, so only the time scores give this order.
        for (String id : new String[] {"c", "b", "a"}) {
            insert(id, id, "sh");
            // The pause keeps the millisecond scores of successive inserts apart.
            Thread.sleep(3);
        }
        // Inserts went c, b, a, so time order puts c first, while alpha sorts the ids a, b, c.
        assertEquals("[c, b]", names(client.onQueryPage(ENT, "user", 1, 2, RedisConstant.Sort.asc)));
        assertEquals("[b, c]", names(client.onQueryPage(ENT, "user", 2, 2, RedisConstant.Sort.desc)));
        assertEquals("[a, b, c]", names(client.onQueryPage(ENT, "user", 1, 5, RedisConstant.Sort.alpha)));
    }

    private static String names(List<Map<String, String>> rows) {
        StringBuilder builder = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            builder.append(builder.length() > 1 ? ", " : "").append(row.get("name"));
        }
        return builder.append("]").toString();
    }

    @Test
    public void conditionQueryCountAndTableCheck() {
        assertFalse(client.isTableExists(ENT, "never"));
        insert("3", "ann", "sh");
        insert("10", "ann", "sh");
        insert("2", "ann", "bj");
        insert("4", "bob", "sh");
        assertTrue(client.isTableExists(ENT, "user"));

        List<String> other = Collections.singletonList("77:user:city:sh");
        // Only ids 3 and 10 are in both name:ann and city:sh; asc puts 3 before 10 numerically,
        // while alpha puts 10 before 3 as strings.
        assertEquals(Arrays.asList("3", "10"), client.onQueryPageByCondition(ENT, RedisConstant.Sort.asc, null, 0, 0, "77:user:name:ann", other));
        assertEquals(Arrays.asList("10"), client.onQueryPageByCondition(ENT, RedisConstant.Sort.desc, null, 0, 1, "77:user:name:ann", other));
        assertEquals(Arrays.asList("10", "3"), client.onQueryPageByCondition(ENT, RedisConstant.Sort.alpha, null, 0, -1, "77:user:name:ann", other));
        // onCount counts the same intersection: 2 here, and 0 when the sets share no id.
        assertEquals(Long.valueOf(2), client.onCount(ENT, null, "77:user:name:ann", other));
        assertEquals(Long.valueOf(0), client.onCount(ENT, null, "77:user:name:bob", Collections.singletonList("77:user:city:bj")));
    }

    @Test
    public void luaFilterMatchesEveryCondition() {
        insert("1", "ann", "sh");
        insert("2", "o'ne\\il\n", "bj");
        insert("3", "bob", "gz");

        // Quotes, backslashes and line breaks in a value are matched literally.
        assertEquals("[2]", ids(Arrays.asList("name"), Arrays.asList("="), Arrays.<Object>asList("o'ne\\il\n")));
        // != and ~= both mean not equal, and a row is returned only when every condition holds:
        // row 2 fails the name test.
        assertEquals("[1, 3]", ids(Arrays.asList("name", "city"), Arrays.asList("!=", "~="), Arrays.<Object>asList("o'ne\\il\n", "x")));
        assertEquals("[3]", ids(Arrays.asList("name"), Arrays.asList("like"), Arrays.<Object>asList("^b")));
        // in takes a list value and <= compares strings, so ann and row 2's name are at most o'z,
        // while row 3 is excluded by its city.
        assertEquals("[1, 2]", ids(Arrays.asList("city", "name"), Arrays.asList("in", "<="), Arrays.<Object>asList(Arrays.asList("sh", "bj"), "o'z")));
        // Operators may carry surrounding spaces, and == is accepted as equality.
        assertEquals("[3]", ids(Arrays.asList("city", "city", "name"), Arrays.asList(">", " >= ", "=="), Arrays.<Object>asList("bj", "gz", "bob")));
        assertEquals("[1]", ids(Arrays.asList("name"), Arrays.asList("<"), Arrays.<Object>asList("b")));
        try {
            ids(Arrays.asList("name"), Arrays.asList("or"), Arrays.<Object>asList("x"));
            fail("operator accepted");
        } catch (IllegalArgumentException e) {
            // Any other operator fails with an IllegalArgumentException naming it.
            assertEquals("Unsupported operator: or", e.getMessage());
        }

        // No condition matches every row; a row without the field matches neither like nor an ordering.
        client.onRowInsert(ENT, "user", row("id", "4", "name", "dan"), "4", null, 0);
        assertEquals("[1, 2, 3, 4]", ids(Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.emptyList()));
        assertEquals("[1]", ids(Arrays.asList("city"), Arrays.asList("like"), Arrays.<Object>asList("^s")));
        // Row 4 has no city, so < h leaves it out while bj and gz pass.
        assertEquals("[2, 3]", ids(Arrays.asList("city"), Arrays.asList("<"), Arrays.<Object>asList("h")));
    }

    private String ids(List<String> fields, List<String> operators, List<Object> values) {
        // A sorted set makes the expected strings independent of the order in which ids are
        // returned.
        return new TreeSet<>(client.onQueryIdsByLua(ENT, "user", fields, operators, values)).toString();
    }

    @Test
    public void failedWriteLogsRedisAndSystemDiagnostics() throws Exception {
        // CONFIG GET returns the name then the value, so index 1 holds the current threshold,
        // restored in finally.
        String slower = template.getConnectionFactory().getConnection().getConfig("slowlog-log-slower-than").get(1);
        PrintStream stderr = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        try {
            // A threshold of 0 puts every command in the slow log, so the logged slowlog is not
            // empty.
            template.getConnectionFactory().getConnection().setConfig("slowlog-log-slower-than", "0");
            // Logging output is captured from standard error, where the assertions expect it.
            System.setErr(new PrintStream(logged, true, "UTF-8"));
            // A null key makes the insert fail, which is expected to log both the Redis and the
            // system diagnostics.
            client.onRowInsert(ENT, "user", row("name", "a"), null, null, 0);
        } finally {
            System.setErr(stderr);
            template.getConnectionFactory().getConnection().setConfig("slowlog-log-slower-than", slower);
        }
        String log = logged.toString("UTF-8");
        assertTrue(log, log.contains("redis slowlog【[{") && log.contains("redis_version"));
        assertTrue(log, log.contains("system load average"));

        // The same info and slowlog also come back as JSON: an object holding redis_version and an
        // array of entries with args.
        assertTrue(JSON.parseObject(client.getRedisInfo(template, 0)).containsKey("redis_version"));
        assertTrue(JSON.parseArray(client.getSlowLog(template, 0)).getJSONObject(0).containsKey("args"));
    }
}
