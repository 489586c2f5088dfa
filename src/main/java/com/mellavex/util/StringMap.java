/*
 * Holds string keys mapped to arbitrary values in a private HashMap and converts them to and from
 * delimited text such as "a=1\r\nb=2". Parsing goes through loadFromString, which splits the text
 * on the instance's separator and equal strings and stores each pair with setValue. Output goes
 * through toString, writeTo, toUrlParams or toJSON, and each quotes or encodes values in its own
 * way. The typed getters and removers read or remove a raw value and pass it to StrFunc parse
 * helpers with a caller-supplied default. Every Map interface method delegates to the same backing
 * map, so the text methods and the Map view always see the same entries.
 */
package com.mellavex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StringMap implements Cloneable, Serializable, Map {

    public static final char QUOTE = '"';

    private static final String SEPARATOR_RN = "\r\n";

    private static final String STRING_EQUAL = "=";

    /**
     * Orders map entries by key, ignoring case, for sorted output in toString; every key must be a
     * String or the cast throws ClassCastException.
     */
    private static final Comparator HASHENGTY_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            Map.Entry mp1 = (Map.Entry) o1;
            Map.Entry mp2 = (Map.Entry) o2;
            return String.CASE_INSENSITIVE_ORDER.compare((String) mp1.getKey(), (String) mp2.getKey());
        }
    };
    

    /**
     * Text placed between pairs when parsing and writing; compareTo treats maps with different
     * separators as unequal.
     */
    private String separator;

    private String equal;

    
    /**
     * Sole store of entries; clone replaces it, and the initial-capacity constructor swaps in a
     * presized one after chaining.
     */
    private HashMap map;

    public StringMap() {
        this(SEPARATOR_RN,STRING_EQUAL);
    }

    public StringMap(String value) {
        this(value, SEPARATOR_RN, STRING_EQUAL);
    }

    public StringMap(String value, String separator, String equal) {
        this(separator, equal);
        loadFromString(value);
    }

    /**
     * Every other constructor chains here, so separator, equal and an empty map are always set
     * before any parsing.
     */
    public StringMap(String separator, String equal) {
        this.separator = separator;
        this.equal = equal;
        map = new HashMap();
    }
    
    /**
     * 构造一个具有特定初始容量的 StringMap。
     * @param initialCapacity
     */
    public StringMap(int initialCapacity) {
        this(SEPARATOR_RN,STRING_EQUAL);
        // Replaces the default map the chained constructor just created, so only the capacity
        // differs.
        map = new HashMap(initialCapacity);
    }

    public final String getSeparator() {
		return separator;
	}

	public final String getEqual() {
		return equal;
	}

	public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Copies the HashMap structure, so adding or removing keys in the copy leaves this map
     * untouched, but the two maps share the value objects.
     */
    public Object clone() {
        StringMap c;
        try {
            c = (StringMap) super.clone();
            c.map = (HashMap)map.clone();
            return c;
        } catch (CloneNotSupportedException ex) {
            return this;
        }
    }
    /**
     * 
     * @param deepClone 是否需要 深度克隆
     * @return
     */
	public Object clone(boolean deepClone){
		Object _clone;
		if(deepClone==false){
			_clone = clone();
		}else{
			try{
				 _clone = super.clone();
				
				Set keys = map.keySet();
				int len = keys.size();
				HashMap hm = new HashMap(len);
				for (Iterator iter = keys.iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					Object value = this.map.get(key);
					hm.put(key, value);
				}
				((StringMap)_clone).map = hm;				
				((StringMap)_clone).equal = equal;
				((StringMap)_clone).separator = separator;
				return _clone;
			}catch(CloneNotSupportedException ex){
				return this;
			}
		}
		return _clone;
	}
	
    /**
     * A null or empty input adds nothing, and an existing key named again in the text is
     * overwritten. Example with separator "&&" and equal "=": "a=1&&b=2" finds key "a" at 0..1,
     * value "1" up to the "&&" at 3, resumes at 5, then key "b", and value "2" runs to the end
     * because no separator follows.
     */
    public final void loadFromString(String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        // Takes the char path when separator is CRLF or one char and equal is one char; for CRLF
        // only the last char, '\n', is passed on, and that path strips the '\r'.
        if (separator.equals(SEPARATOR_RN) || separator.length() == 1) {
            if (equal.length() == 1) {
                loadFromString(value, separator.charAt(separator.length() - 1), equal.charAt(0));
                return;
            }
        }
        int start = 0;
        int pos = value.indexOf(equal, start);
        String key = null;
        String itemvalue;
        VarInt varint = null;
        while (pos != -1) {
            key = value.substring(start, pos);
            start = pos + equal.length();

            // A value that opens with a quote is read by StrFunc, and scanning resumes at the
            // position it leaves in varint plus the separator length.
            if (start < value.length() && value.charAt(start) == QUOTE) {
                if (varint == null) {
                    varint = new VarInt();
                }
                itemvalue = StrFunc.extractQuotedStr(value, start, QUOTE, varint);
                start = varint.get() + separator.length(); // 注意跳过分隔符
            } else {
                pos = value.indexOf(separator, start);
                if (pos == -1) {
                    pos = value.length();
                }
                itemvalue = value.substring(start, pos);
                start = pos + separator.length();
            }
            // The next key search must start past the consumed value; if start did not advance,
            // the loop would never end.
            pos = value.indexOf(equal, start);
            setValue(key, itemvalue); // 必须能正确移动指针，否则容易导致死循环
        }
    }

    /**
     * Example "a=1\r\nb=2" with '\n' and '=': key "a", value ends at the '\n' at index 4, and the
     * '\r' at 3 is dropped, giving "1"; scanning resumes at 5, then key "b" and value "2" run to
     * the end. Text after the last equal char is ignored.
     */
    private void loadFromString(String value, char separatorChar, char equalChar) {
        int start = 0;
        int pos = value.indexOf(equalChar, start);
        String key = null;
        String itemvalue;
        VarInt varint = null;
        while (pos != -1) {
            // Skips separator chars and stray CRs before a key, so blank lines and leftover line
            // breaks do not become part of the key.
            while((start < pos) && (value.charAt(start) == separatorChar || value.charAt(start) == 0x0D)){
                start++;
            }
            key = value.substring(start, pos);
            start = pos + 1;

            if (start < value.length() && value.charAt(start) == QUOTE) {
                if (varint == null) {
                    varint = new VarInt();
                }
                itemvalue = StrFunc.extractQuotedStr(value, start, QUOTE, varint);
                start = varint.get() + 1; // 注意跳过分隔符
            } else {
                pos = value.indexOf(separatorChar, start);
                if (pos == -1) {
                    pos = value.length();
                }
                // pos is at least start, which is at least 1, so reading pos-1 stays inside the
                // string.
                if(separatorChar == 0x0A && value.charAt(pos-1) == 0x0D){
                    itemvalue = value.substring(start, pos-1);
                } else {
                    itemvalue = value.substring(start, pos);
                }
                start = pos + 1;
            }
            pos = value.indexOf(equalChar, start);
            setValue(key, itemvalue);
        }
    }

    public void load(Reader reader) throws IOException {
    }

    public final String toString() {
        return toString(false);
    }

    public final String toString(boolean processkeyorder) {
        return toString(processkeyorder, separator, equal);
    }

    /**
     * Returns null, not an empty string, for an empty map, and saveToFile relies on that to skip
     * writing. Unsorted output follows HashMap iteration order, which is unspecified.
     */
    public final String toString(boolean processkeyorder, String separator, String equal) {
        if (this.map.size() == 0)
            return null;
        Entry[] array = new Entry[this.map.size()];
        this.map.entrySet().toArray(array);
        if (processkeyorder) {
        	Arrays.sort(array, HASHENGTY_COMPARATOR);
        }
        // Only a capacity estimate of 128 chars per entry; the buffer grows as needed.
        StringBuffer sb = new StringBuffer(array.length * 128); //评估默认大小为array.length * 128
        for (int i = 0; i < array.length; i++) {
            Entry pair = array[i];
			if (sb.length() > 0) {
				sb.append(separator);
			}
            sb.append(pair.getKey());
            sb.append(equal);
            pair.getValue();
            String strv = formatValue4Export(pair);
            sb.append(strv);
        }
        return sb.toString();
    }

    /**
     * Writes pairs in HashMap order and quotes values with writeQuotedStr rather than StrFunc; a
     * null sep falls back to the instance separator.
     */
    public final void writeTo(Writer out, String sep) throws IOException {
        if (this.map.size() == 0)
            return;
		if(sep == null){
			sep = separator;
		}
        Iterator itor = this.map.entrySet().iterator();
        boolean append = false;
        while (itor.hasNext()) {
            Entry client = (Entry) itor.next();
            if(append){
            	out.write(sep); 
            }else{
            	append = true;
            }
            out.write(client.getKey().toString());
            out.write(equal);
            Object value = client.getValue();
            String strv = value == null ? "" : value.toString();
            writeQuotedStr(out, strv,equal,sep);
        }
    }
    
    /**
     * Writes nothing for a null or empty string. A string containing sep, equal, a double quote or
     * '\n' is wrapped in quotes with each inner quote doubled, so a"b is written as "a""b".
     */
    public static final void writeQuotedStr(Writer out,String str,String equal,String sep) throws IOException{
    	if (str != null && str.length() != 0) { 
            if ( str.indexOf(sep) == -1 
                 && str.indexOf(equal) == -1 
                 && str.indexOf('\"') == -1 
                 && str.indexOf('\n') == -1
                )
                out.write(str);
            else {
            	out.write('\"');
            	int len = str.length();
            	for(int j=0;j<len;j++){
            		char c = str.charAt(j);
            		if(c=='\"'){
                		out.write('\"');            			
            		}
                    out.write(c);
            	}
                out.write('\"');
            }
        }
    }
    

    /**
     * Null values become empty text, and only values containing the instance separator, equal, a
     * double quote or a newline are quoted, so plain values round-trip through loadFromString
     * unchanged.
     */
    private String formatValue4Export(Entry pair) {
    	Object value = pair.getValue();
    	String strv;
        if (value == null) {
        	strv = "";
        }else{
        	strv = value.toString();
		}
    	
		if (strv.indexOf(separator) != -1
				|| strv.indexOf(equal) != -1
				|| strv.indexOf('\"') != -1 
				|| strv.indexOf("\n") != -1) {
			// need quote
			strv = StrFunc.quotedStr(strv, QUOTE);
		}
		return strv;
	}


	/**
	 * Returns a new HashMap holding the same entries, so changes to its keys do not reach this
	 * map.
	 */
	public final Map toMap() {
        return new HashMap(map);
    }

    /**
     * Joins pairs with "&"; only the values pass through StrFunc.encodeURIComponent and the keys
     * are appended as they are. An empty map gives null.
     */
    public final String toUrlParams() {
        if (this.map.size() == 0)
            return null;
        Entry[] array = new Entry[this.map.size()];
        this.map.entrySet().toArray(array);
        StringBuffer sb = new StringBuffer(array.length * 128);
        for (int i = 0; i < array.length; i++) {
            Entry pair = array[i];
			if (sb.length() > 0) {
				sb.append("&");
			}
            sb.append(pair.getKey());
            sb.append("=");
            Object v = pair.getValue();
            String strv = v == null ? "" : v.toString();
            strv = StrFunc.encodeURIComponent(strv);
            sb.append(strv);
        }
        return sb.toString();
    }

	/**
     * 返回StringMap 的 json描述.
     * e.g. { a:1,b:2 }
     * @param sb
     * @return
     */
    public final StringBuffer toJSON(StringBuffer sb) {
    	if(sb == null){
    		//指定sb默认大小为： map.size()*128 + 字符串‘{’和字符串'}'
    		sb = new StringBuffer(map.size()*128+2);
    	}
        if (this.map.size() == 0){
        	sb.append("{}");
            return sb;
        }
        sb.append('{');
        Iterator itor = this.map.entrySet().iterator();
        while (itor.hasNext()) {
            Entry client = (Entry) itor.next();
        	sb.append(client.getKey());
        	sb.append(':');
        	Object v = client.getValue();
        	String strv = StrFunc.formatJsValue(v);
        	sb.append(strv);
            sb.append(",");
        }
        sb.setCharAt(sb.length() - 1, '}');

        return sb;
    }

    /**
     * 返回StringMap 的 json描述.
     * e.g. jsobj.a=1;\r\njsobj.b=1;\r\n
     * @param jsobj
     * @return
     */
    public final StringBuffer toJSON(StringBuffer sb, String jsobj) {
        if (this.map.size() == 0)
            return sb;
        if (sb == null) {
            sb = new StringBuffer(map.size() * 128);
        }
        Iterator itor = this.map.entrySet().iterator();
        while (itor.hasNext()) {
            Entry client = (Entry) itor.next();
        	sb.append(jsobj);
        	sb.append('.');
        	sb.append(client.getKey());
        	sb.append('=');
        	Object v = client.getValue();
        	String strv = StrFunc.formatJsValue(v);
        	sb.append(strv);
            sb.append(";\r\n");
        }

        return sb;
    }


    public final String toString(String separator, String equal) {
    	return toString(false,separator,equal);
    }

	// --------------------------------------------
	// -- getX()
	// --------------------------------------------

    public final Object get(String key) {
        return map.get(key);
    }

    public final Object remove(String key) {
        return map.remove(key);
    }

    /**
     * Tries an exact lookup first and scans all entries only on a miss, so the exact match takes
     * priority. A key stored with a null value also causes a scan, and where several keys differ
     * only in case, the one found first in HashMap order wins.
     */
    public final Object getIgnoreCase(String key, Object defaultvalue) {
    	Object result = map.get(key);
    	if(result == null){
	        Set entryset = map.entrySet();
	        Iterator itor = entryset.iterator();
	        while(itor.hasNext()){
	        	Entry mp = (Entry)itor.next();
	        	String _key = (String)mp.getKey();
	        	if(StrFunc.compareText(_key, key)){
	        		return mp.getValue();
	        	}
	        }
	        result = defaultvalue;
    	}
        return result;
    }

    /**
     * Removes through the entry-set iterator, which avoids a ConcurrentModificationException while
     * the scan is running; if no key matches, defaultvalue is returned.
     */
    public final Object removeValueIgnoreCase(String key,String defaultvalue){
    	Object result = defaultvalue;
    	Object value = map.remove(key);
    	if(value == null){
	        Set entryset = map.entrySet();
	        Iterator itor = entryset.iterator();
	        while(itor.hasNext()){
	        	Entry mp = (Entry)itor.next();
	        	String _key = (String)mp.getKey();
	        	if(StrFunc.compareText(_key, key)){
	        		result = mp.getValue();
	        		itor.remove();
	        		break;
	        	}
	        }
    	}else{
    		result = value;
    	}
    	return result;
    }

    /**
     * Returns String values as stored and converts any other value through StrFunc.object2str.
     */
    public final String getValue(String key) {
    	Object o = map.get(key);
    	if(o != null && !(o instanceof String)){
    		o = StrFunc.object2str(o);
    	}
        return (String)o;
    }

    /**
     * Casts without converting, so a non-String value throws ClassCastException; use getValue for
     * converted text.
     */
    public final String getString(String key){
    	return (String)map.get(key);
    }
    
    public final String removeString(String key){
    	return (String)map.remove(key);
    }
    
    public final String getValueIgnoreCase(String key, String defaultvalue) {
        return StrFunc.object2str(getIgnoreCase(key,defaultvalue));
    }
    
    public boolean containsKeyIgnoreCase(String key){
    	if(map.containsKey(key)){
    		return true;
    	}else{
	        Set entryset = map.entrySet();
	        Iterator itor = entryset.iterator();
	        while(itor.hasNext()){
	        	Entry mp = (Entry)itor.next();
	        	String _key = (String)mp.getKey();
	        	if(StrFunc.compareText(_key, key)){
	        		return true;
	        	}
	        }
	        return false;
    	}
    }

    public final String getValue(String key, String defaultvalue) {
        Object value = map.get(key);
        return (value != null) ? StrFunc.object2str(value) : defaultvalue;
    }

    public final String removeValue(String key) {
    	return StrFunc.object2str(map.remove(key));
    }
    
    public final String removeValue(String key,String defaultValue) {
    	String result = StrFunc.object2str(map.remove(key));
    	if(result==null){
    		result = defaultValue;
    	}
    	return result;
    }
	// --------------------------------------------
	// -- setXX()
	// --------------------------------------------

    public final void setValue(String key, int newvalue) {
        set(key, new Integer(newvalue));
    }

    public final void setValue(String key, double newvalue) {
        set(key, new Double(newvalue));
    }

    public final Object set(String key, Object newvalue) {
        return map.put(key, newvalue);
    }

    public final Object setValue(String key, String newvalue) {
        return map.put(key, newvalue);
    }

    /**
     * When StrFunc.isNull judges newvalue empty, the key is removed instead of stored, and the
     * removed value is returned.
     */
    public final Object setValueIfNotNull(String key, String newvalue) {
        return StrFunc.isNull(newvalue) ? map.remove(key) : map.put(key, newvalue);
    }

    /**
     * Returns the previous value parsed as a boolean, or false when the key was absent.
     */
    public final boolean setValue(String key, boolean newvalue) {
        return StrFunc.parseBoolean(map.put(key, newvalue
                ? Boolean.TRUE
                : Boolean.FALSE), false);
    }

    public final boolean getBool(String key) {
        return getBool(key, false);
    }

    public final boolean getBool(String key, boolean defaultvalue) {
        return StrFunc.parseBoolean(get(key), defaultvalue);
    }

    public final boolean removeBool(String key, boolean defaultvalue) {
        return StrFunc.parseBoolean(remove(key), defaultvalue);
    }

    public final int removeInt(String key, int defaultvalue) {
        return StrFunc.parseInt(remove(key), defaultvalue);
    }

    public final int getInt(String key, int defaultvalue) {
        return StrFunc.parseInt(get(key), defaultvalue);
    }

    /**
     * Parses the value as a double and truncates it to long, so "3.9" yields 3.
     */
    public final long getLong(String key, long defaultvalue) {
        return (long) StrFunc.parseDouble(get(key), defaultvalue);
    }

    public final double removeDouble(String key, double defaultvalue) {
        return StrFunc.parseDouble(remove(key), defaultvalue);
    }

    public final double getDouble(String key, double defaultvalue) {
        return StrFunc.parseDouble(get(key), defaultvalue);
    }
    
    public final Calendar getCalendar(String key,Calendar defaultvalue){
        return StrFunc.parseCalendar(get(key), defaultvalue);
    }
    
    public final int size() {
        return map.size();
    }

    public final String[] getKeys() {
        String keys[] = new String[map.size()];
        map.keySet().toArray(keys);
        return keys;
    }
   
    /**
     * Entries of mp overwrite existing keys of the same name; a null mp is ignored.
     */
    public final void merge(StringMap mp) {
    	if(mp != null){
    		this.map.putAll(mp.map);
    	}
    }

    public final void merge(Map mp) {
        this.map.putAll(mp);
    }

    /**
     * The input is parsed with this map's own separator and equal strings, whatever format
     * produced it.
     */
    public final void merge(String input) {
        loadFromString(input);
    }

    public final void clear() {
        this.map.clear();
    }

    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }
    
    /**
     * Casts the value to String, so a non-String value throws ClassCastException.
     */
    public boolean containsKeyWithValue(String key){
    	return !StrFunc.isNull( (String)map.get(key) );
    }

    public boolean containsValue(String value) {
        return map.containsValue(value);
    }

    /**
     * Reads one buffer sized by available() in a single read call and decodes it with the platform
     * default charset before parsing.
     */
    public final void loadFromFile(String filepath) throws Exception {
        FileInputStream fin = new FileInputStream(filepath);
        try {
            int sz = fin.available();
            byte[] buff = new byte[sz];
            int n = fin.read(buff);
            loadFromString(new String(buff, 0, n));
        } finally {
            fin.close();
        }
    }

    /**
     * Writes no file when the map is empty, because toString then returns null; the bytes use the
     * platform default charset.
     */
    public final void saveToFile(String filepath) throws Exception {
        String text = toString();
        if (!StrFunc.isNull(text)) {
            FileOutputStream out = new FileOutputStream(filepath);
            try{
            	out.write(text.getBytes());
            }finally{
            	out.close();
            }
        }
    }
    
    /**
     * 比较二个 stringmap 是否具有相同的内容.
     * @param other
     * @return
     */
    public boolean compareTo(StringMap other){
    	boolean result ;
    	if(this == other){
    		return true;
    	}
    	do{
	    	if(!(this.separator.equals(other.separator)
	    		&& this.equal.equals(other.equal)
	    		&& this.size() == other.size())){
	    		result = false;
	    		break;
	    	}
	    	String[] keys = this.getKeys();
	    	if(keys == null || keys.length == 0){
	    		result = true;
	    		break;
	    	}
	    	result = true;
	    	for(int i=0;i<keys.length;i++){
	    		String key = keys[i];
	    		String v1 = this.getValue(key);
	    		String v2 = other.getValue(key);
	    		if( !StrFunc.strEquals(v1, v2)){
	    			result = false;
	    			break;
	    		}
	    	}
    	}while(false);
    	return result;
    }


	/**
	 * The original value is removed in every case but is stored under target only if it is not
	 * null and target is absent, so an existing target keeps its own value.
	 */
	public void renameKey(String origon, String target) {
		Object target_value = remove(origon);
		if ( target_value != null && !this.containsKey(target) )
			this.set(target, target_value);
	}
	
	
	// ------------ 格式转换工具------------------
	public void text2strItem(String key){
		String text = getValue(key) ;
		if(text==null || text.length()<2 || text.indexOf('\\')==-1 )
			return ;
		setValue(key,StrFunc.text2Str(text)) ;
	}
	public void str2textItem(String key)
	{
		String text=getValue(key) ;
		if( StrFunc.isNotNeedStr2Text(text) )
			return ;
		setValue(key,StrFunc.str2Text(text)) ;
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	public Set entrySet() {
		return map.entrySet();
	}

	public Object get(Object key) {
		return map.get(key);
	}

	/**
	 * Returns the backing map's live key view, so removing a key through it also removes the entry
	 * from this map.
	 */
	public Set keySet() {
		return map.keySet();
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public void putAll(Map m) {
		map.putAll(m);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public Collection values() {
		return  map.values();
	}
}
