/*
 * Keeps a process-wide list of string-to-string maps addressed by position. getRecords hands out
 * the live list itself, so changes through it affect every reader. Reads past the end return a
 * fresh empty map that is not stored, and writes past the end append a new map rather than filling
 * the given slot.
 */
package app.state;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapStateCache {

    public static final List<Map<String, String>> records = new ArrayList<>();

    public static List<Map<String, String>> getRecords() {
        return records;
    }

    public static Map<String,String> getRecord(int index){
        Map<String, String> recordMap = new ArrayMap<>();
        List<Map<String, String>> records = getRecords();
        // The index must be non-negative: a negative value passes the size check and get then
        // throws IndexOutOfBoundsException.
        if (!records.isEmpty() && records.size() > index) {
            recordMap = records.get(index);
        }
        return recordMap;
    }

    public static void removeRecordKey(int index,String key){
        List<Map<String, String>> records = getRecords();
        if (records.size() > index) {
            records.get(index).remove(key);
        }
    }

    public static void putRecordValue(String key, String value, int index) {
        List<Map<String, String>> records = getRecords();
        // With two records, putRecordValue(k, v, 5) appends a new map at index 2, not index 5.
        if (records.size() > index) {
            records.get(index).put(key, value);
        }else{
            Map<String, String> map = new ArrayMap<>();
            map.put(key, value);
            records.add(map);
        }
    }

    public static void clearRecords(){
        getRecords().clear();
    }


}
