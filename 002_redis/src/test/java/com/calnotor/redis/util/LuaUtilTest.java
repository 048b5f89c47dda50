/*
 * Checks the SortQuery that LuaUtil.getSortQuery builds from a set key, an item key, a Sort value,
 * an offset and a count.
 */
package com.calnotor.redis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.data.redis.connection.SortParameters.Order;
import org.springframework.data.redis.core.query.SortQuery;

import com.calnotor.redis.constant.RedisConstant.Sort;

public class LuaUtilTest {

    @Test
    public void sortQueryUsesTheItemKeyAndTheChosenOrder() {
        SortQuery<String> byItem = LuaUtil.getSortQuery("set", "weight", Sort.desc, 2, 5);
        assertEquals("set", byItem.getKey());
        // A non-empty item key becomes the by pattern with :* appended, and desc, 2 and 5 set the
        // order and the limit.
        assertEquals("weight:*", byItem.getBy());
        assertEquals(Order.DESC, byItem.getOrder());
        assertEquals(2, byItem.getLimit().getStart());
        assertEquals(5, byItem.getLimit().getCount());

        SortQuery<String> alphaByItem = LuaUtil.getSortQuery("set", "weight", Sort.alpha, 0, 1);
        assertEquals("weight:*", alphaByItem.getBy());
        assertTrue(alphaByItem.isAlphabetic());

        // An empty item key leaves no by pattern, so the set's own values are sorted.
        SortQuery<String> ascOwn = LuaUtil.getSortQuery("set", "", Sort.asc, 0, 1);
        assertNull(ascOwn.getBy());
        assertEquals(Order.ASC, ascOwn.getOrder());

        // nosort sorts by a pattern that matches no key, so Redis keeps the stored order.
        assertEquals("~", LuaUtil.getSortQuery("set", null, Sort.nosort, 0, 1).getBy());
    }
}
