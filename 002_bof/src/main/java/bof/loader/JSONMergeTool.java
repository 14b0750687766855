/*
 * Recursively merges two json-lib trees into a new tree, keeping the "to" side as the base and
 * layering the "from" side on top. merge dispatches on the type of the "to" value: objects merge
 * key by key, arrays merge element by element under a comparator looked up by the key that holds
 * the array, and any other value is replaced by the "from" value. Comparators are registered per
 * key name in comparatorMap; keys without one fall back to DEFAULT_COMPARATOR, which makes arrays
 * concatenate.
 */
package bof.loader;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON文本合并工具（递归调用合并）
 */
public class JSONMergeTool {
        
    /**
     * Casts the "from" value to the type of the "to" value, so both must be the same JSON kind;
     * arrays merged through this overload use the default comparator.
     */
    public Object merge(Object fromObject, Object toObject) {
        if(toObject instanceof JSONObject) {
            return mergeObject((JSONObject)fromObject, (JSONObject)toObject);
        } else if(toObject instanceof JSONArray) {
            return mergeArray((JSONArray)fromObject, (JSONArray)toObject);
        }else {
            return mergePrimitive(fromObject, toObject);
        }
    }
    
    /**
     * Only an array pair uses the given comparator; a nested object pair still picks comparators
     * by its own keys inside mergeObject.
     */
    public Object merge(Object fromObject, Object toObject, Comparator comparator) {
        if(toObject instanceof JSONObject) {
            return mergeObject((JSONObject)fromObject, (JSONObject)toObject);
        } else if(toObject instanceof JSONArray) {
            return mergeArray((JSONArray)fromObject, (JSONArray)toObject, comparator);
        }else {
            return mergePrimitive(fromObject, toObject);
        }
    }

    public JSONObject mergeObject(JSONObject fromObject, JSONObject toObject) {
        // Starts from a copy of every "to" entry, so keys present only in toObject survive
        // unchanged.
        JSONObject result = new JSONObject();
        //先放入目标对象
        Iterator iter = toObject.keys();
        while(iter.hasNext()){
            String toKey = (String) iter.next();
            Object toValue = toObject.get(toKey);
            result.accumulate(toKey, toValue);
        }
        
        //再逐个判断准备放入的值
        iter = fromObject.keys();
        while(iter.hasNext()){
            String fromKey = (String) iter.next();
            Object mergedValue = fromObject.get(fromKey);
            if(result.has(fromKey)) {
                //合并
                Object toValue = result.get(fromKey);
                mergedValue = merge(mergedValue, toValue, getComparator(fromKey));
                // accumulate on a key that already exists would turn its value into an array, so
                // the old entry is removed before the merged value is stored.
                result.remove(fromKey);
            }
            result.accumulate(fromKey, mergedValue);
        }
        return result;
    }
    
    public JSONArray mergeArray(JSONArray fromArray, JSONArray toArray) {
        return mergeArray(fromArray, toArray, DEFAULT_COMPARATOR);
    }
    /**
     * 合并两数组的规则:
     * 1. fromArray中不存在于toArray中的元素, 将加入到toArray末尾
     * 2. fromArray中存在且仅存在于toArray中一个元素的项, 这两项将合并
     * 3. fromArray中存在且存在于toArray中多个元素的项, 只取toArray中的第一个与fromArray进行合并.
     * 
     * @param fromArray 待合并数组
     * @param toArray 目标数组
     * @param comparator 元素比较器
     * @return 合并后的数组
     */
    public JSONArray mergeArray(JSONArray fromArray, JSONArray toArray, Comparator comparator) {
        // Each from-element is compared against result, which also holds from-elements inserted
        // earlier in this loop.
        JSONArray result = new JSONArray();
        for(int i = 0; i < toArray.length(); i++){
            result.put(toArray.get(i));
        }
        //合并
        for(int i = 0; i < fromArray.length(); i ++) {
            Object mergedValue = fromArray.get(i);
            int j = 0;
            for (; j < result.length(); j++) {
                Object toValue = result.get(j);
                // -1 inserts the item at j, 0 merges it into element j, and 1 inserts it at j+1.
                // Any other code keeps scanning. With DEFAULT_COMPARATOR every element appends:
                // merging [a,b] into [c] gives [c,a,b].
                int order = comparator.compare(mergedValue, toValue);
                if (-1 == order) { // mergedValue插入toValue之前
                    insert(result, j, mergedValue);
                    break;
                } else if (0 == order) { //mergedValue与toValue合并
                    result.put(j, merge(mergedValue, toValue));
                    break;
                } else if (1 == order) {
                    insert(result, j + 1, mergedValue);
                    break;
                }
            }
            // True only when no comparison broke out of the scan.
            if (j == result.length()) { // 都不一样, 添加一个元素至尾部
                result.put(mergedValue);
            }
        }
        return result;
    }
    
    /**
     * 在index处插入元素, 其后的元素依次后移 (JSONArray.put(int, Object)只替换元素)
     */
    private void insert(JSONArray array, int index, Object value) {
        // Shifts elements from the end toward index, and put at the current length appends.
        // Example: inserting v at 0 in [x,y] goes [x,y,y], then [x,x,y], then [v,x,y].
        for (int k = array.length(); k > index; k--) {
            array.put(k, array.get(k - 1));
        }
        array.put(index, value);
    }
    
    public Object mergePrimitive(Object fromPrimitive, Object toPrimitive) {
        // For values that are neither objects nor arrays, the "from" value always wins.
        return fromPrimitive;
    }
    
    public void registerComparator(String key, Comparator comparator) {
        // A second registration under the same key replaces the first.
        comparatorMap.put(key, comparator);
    }
    
    private Comparator getComparator(String key){
        if(comparatorMap.keySet().contains(key)) {
            return (Comparator) comparatorMap.get(key);
        } else {
            return DEFAULT_COMPARATOR;
        }
    }
    
    /**
     * Instance fields, so each tool has its own default and map; both are set at construction,
     * before any method can run.
     */
    private Comparator DEFAULT_COMPARATOR = new Comparator() {
        public int compare(Object fromValue, Object toValue) {
            //来自于fromObject值直接取代toObject值
            return 2;
        }
    };
    
    /**
     * Raw map from key name to Comparator, filled only through registerComparator.
     */
    private Map comparatorMap = new HashMap();
}
