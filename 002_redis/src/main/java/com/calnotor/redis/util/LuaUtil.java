/*
 * Builds Redis sort queries and the text of Lua scripts that pick ids out of a sorted set by
 * testing fields of each id's hash. createLuaScript is the main path: the script it emits reads
 * every member of the sorted set named by the table, opens the hash at table ':' id, and keeps the
 * ids for which all field conditions hold. getLuaCond turns each field, operator and value into
 * one Lua condition, convertLuaArray writes list literals for "in", and escapeLua makes values fit
 * inside single-quoted Lua strings. getSortQuery stands apart and builds a Spring Data SortQuery
 * with a limit and an order.
 */
package com.calnotor.redis.util;

import com.calnotor.redis.constant.RedisConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.query.SortQuery;
import org.springframework.data.redis.core.query.SortQueryBuilder;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public class LuaUtil {

    static String itemName =null;

    /**
     * The limit is set first and the order after it. With an item, elements are ordered by the
     * values stored at item:*, where Redis puts each element in place of the star. For example,
     * key "ids", item "age", desc, 0, 10 sorts as SORT ids BY age:* LIMIT 0 10 DESC. Without an
     * item the elements themselves are compared, and any other Sort value calls noSort.
     */
    public static SortQuery<String> getSortQuery(String store_key, String item, RedisConstant.Sort sort, int start, int count) {
        SortQueryBuilder<String> sq = SortQueryBuilder.sort(store_key);

        // SORT's LIMIT takes an offset and a count, so start is the number of elements skipped,
        // not a last index.
        sq.limit(start, count);

        if (null != item && !"".equals(item)) {
            // 设置排序属性
            switch (sort) {
                case desc:
                    sq.by(item + ":*").order(SortParameters.Order.DESC);
                    break;
                case asc:
                    sq.by(item + ":*").order(SortParameters.Order.ASC);
                    break;
                case alpha:
                    // ALPHA compares as strings, and with no direction given Redis sorts
                    // ascending.
                    sq.by(item + ":*").alphabetical(true);
                    break;
            }
        } else {
            // 设置排序属性
            switch (sort) {
                case desc:
                    sq.order(SortParameters.Order.DESC);
                    break;
                case asc:
                    sq.order(SortParameters.Order.ASC);
                    break;
                case alpha:
                    sq.alphabetical(true);
                    break;
                default:
                    sq.noSort();
                    break;
            }
        }
        return sq.build();
    }

    public List<String> queryIdsByLua(String script,String tableName ,Object... args){
        StringBuilder buffer=new StringBuilder(64);

        // This script takes the table key from KEYS[1] and keeps ids whose hash field 'name'
        // equals ARGV[1].
        buffer.append(" local resultKeys={};");
        buffer.append(" local key = KEYS[1];");
        buffer.append(" local all = redis.call('zrange', key, 0, -1);");
        buffer.append(" for k,v in ipairs(all) do ");
        buffer.append("   local hashkey = key..':'..v;");
        buffer.append("	  local tmp2 = redis.call('hget', hashkey, 'name');");
        buffer.append("	   if tmp2 == ARGV[1] then ");
        buffer.append("		 table.insert(resultKeys,v);");
        buffer.append("	   end;");
        buffer.append("	end;");
        buffer.append("	return resultKeys;");

        DefaultRedisScript<List>redisScript =new DefaultRedisScript<>();
        redisScript.setScriptText(buffer.toString());
        redisScript.setResultType(List.class);
        List<String> zsetKey = new ArrayList<>();
        zsetKey.add(tableName);
        List<String> resultIds = null;
        return resultIds;
    }


    public boolean luaTest(){
        StringBuilder buffer=new StringBuilder(64);
        // ismember scans the array in order. As written, the script tests 'aaa1' against
        // {'aaa','bbb'}, which returns false.
        buffer.append("local function ismember(value, array)");
        buffer.append(" local find=false;");
        buffer.append(" for k,v in ipairs(array) do");
        buffer.append("   if v == value then");
        buffer.append("	  	 find = true;break;");
        buffer.append("	  end;");
        buffer.append("	end;");
        buffer.append("return find;");
        buffer.append("end;");
        buffer.append("local array={'aaa','bbb'};");
        buffer.append("return ismember('aaa1', array);");

        DefaultRedisScript<Boolean>redisScript =new DefaultRedisScript<>();
        redisScript.setScriptText(buffer.toString());
        redisScript.setResultType(Boolean.class);
        List<String> zsetKey = new ArrayList<>();
        zsetKey.add("aaa");

        return true;
    }


    /**
     * Only the script text is returned, and the caller must run it. The table name is written into
     * the script as a literal, not passed as KEYS. Values are compared as Lua strings, so with >
     * the value '10' is less than '9'.
     */
    public static String createLuaScript(String tableName, List<String> fieldList, List<String> operatorList, List<Object> argslist) {
        StringBuilder buffer=new StringBuilder(64);

        //isMember lua function
        if(operatorList.contains("in")){
            // Lua needs a local function defined before it is called, so ismember goes ahead of
            // the loop. It is only written when some operator is "in".
            buffer.append("local function ismember(value, array)");
            buffer.append(" local find=false;");
            buffer.append(" for k,v in ipairs(array) do");
            buffer.append("   if v == value then");
            buffer.append("	  	 find = true;break;");
            buffer.append("	  end;");
            buffer.append("	end;");
            buffer.append("return find;");
            buffer.append("end;");
        }

        buffer.append(" local resultKeys={};");
        buffer.append(" local key = '"+escapeLua(tableName)+"';");
        // zrange 0 -1 returns every member in score order, so the result keeps that order.
        buffer.append(" local all = redis.call('zrange', key, 0, -1);");
        buffer.append(" for k,v in ipairs(all) do");
        // For table "user" and id "7", this reads the hash "user:7".
        buffer.append("   local hashkey = key..':'..v;");

        String luaIfCondition="";
        // fieldList, operatorList and argslist are read by the same index and must be equally
        // long. Conditions are joined with "and"; fields name, age with =, > give tmp_0 == 'a' and
        // (tmp_1 and tmp_1>'5').
        for (int i=0; i<fieldList.size(); i++) {
            String field = fieldList.get(i);
            String operator = operatorList.get(i);
            Object matchValue=argslist.get(i);
            //一个条件赋值
            String varSuffix = String.valueOf(i);
            // Each field gets its own variable tmp_i, so the i-th condition refers to the i-th
            // field.
            buffer.append("local tmp_"+varSuffix+" = redis.call('hget', hashkey, '"+escapeLua(field)+"');");

            //条件拼接
            if("".equals(luaIfCondition)){
                luaIfCondition=getLuaCond(varSuffix, operator,matchValue);
            }else{
                luaIfCondition=luaIfCondition+" and "+getLuaCond(varSuffix, operator,matchValue);
            }
        }

        // An empty field list means no filter, so every id matches.
        buffer.append("	  if "+("".equals(luaIfCondition) ? "true" : luaIfCondition)+" then");
        buffer.append("	  	table.insert(resultKeys,v);");
        buffer.append("	  end;");
        buffer.append("	end;");
        buffer.append("	return resultKeys;");
        return buffer.toString();
    }

    /**
     * A null value becomes an empty string, so "=" with null needs the field to hold ''. A missing
     * field reads false, which does not equal ''. The default branch trims the operator and
     * accepts only Lua comparison tokens. For example, suffix "1", ">=" and 18 give (tmp_1 and
     * tmp_1>='18').
     */
    private static String getLuaCond(String varSuffix, String operator,Object matchValue) {
        String luaIfCondition="";
        if(matchValue==null){
            matchValue="";
        }
        switch (operator){
            // Lua writes equality as == and inequality as ~=. With "!=", a missing field (false)
            // is not equal to the string, so that id matches.
            case "=" : luaIfCondition = "tmp_"+varSuffix+" == '"+escapeLua(matchValue.toString())+"'"; break;
            case "!=" : luaIfCondition = "tmp_"+varSuffix+" ~= '"+escapeLua(matchValue.toString())+"'"; break;
            // like becomes string.find, so the value is a Lua pattern, and characters such as . -
            // % keep their Lua meaning. hget gives false for a missing field, which does not match.
            case "like" : luaIfCondition = "(tmp_"+varSuffix+" and string.find(tmp_"+varSuffix+", '"+escapeLua(matchValue.toString())+"'))"; break;
            case "in" :
                // A single value or an array is read as a list.
                List list = matchValue instanceof List ? (List) matchValue
                    : matchValue instanceof Object[] ? Arrays.asList((Object[]) matchValue) : Collections.singletonList(matchValue);
                String luaArray=convertLuaArray(list);
                // Elements are compared as strings from toString. A missing field (false) equals
                // no element, so that id does not match.
                luaIfCondition = "ismember(tmp_"+varSuffix+","+luaArray+")";
                break;
            default:
                String luaOperator = operator.trim();
                if (!isLuaRelationalOperator(luaOperator)) {
                    throw new IllegalArgumentException("Unsupported operator: " + operator);
                }
                luaIfCondition = "tmp_"+varSuffix+luaOperator+"'"+escapeLua(matchValue.toString())+"'";
                // A missing field reads false, which cannot be ordered against a string, so it does not match.
                if (luaOperator.contains("<") || luaOperator.contains(">")) {
                    luaIfCondition = "(tmp_"+varSuffix+" and "+luaIfCondition+")";
                }
                break;
        }
        return luaIfCondition;
    }

    /**
     * Only these six tokens are written into the script unquoted. "=" and "!=" are mapped before
     * this check is reached.
     */
    private static boolean isLuaRelationalOperator(String operator) {
        switch (operator) {
            case "==": case "~=": case "<": case "<=": case ">": case ">=":
                return true;
            default:
                return false;
        }
    }

    /**
     * [1, "a"] gives {'1','a'}. An empty list gives {}, in which ismember finds nothing.
     */
    private static String convertLuaArray(List list) {
        String luaArray="";
        for(Object object : list){
            if("".equals(luaArray)){
                luaArray="'"+escapeLua(object.toString())+"'";
            }else{
                luaArray=luaArray+",'"+escapeLua(object.toString())+"'";
            }
        }
        luaArray="{"+luaArray+"}";
        return luaArray;
    }

    // 转义单引号字符串中的特殊字符
    private static String escapeLua(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, O'Brien becomes O\'Brien. A null result, once joined
        // into the script text, appears as the word null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

}
