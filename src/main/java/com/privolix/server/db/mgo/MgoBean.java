/*
 * Wraps a MongoDB database handle to run queries, inserts and updates on named collections, and
 * keeps the last query's rows for typed reads. Each find or findOne clears the shared values list
 * and refills it with one flattened, lowercase-keyed map per document, so the typed getters,
 * toMap, toJson and toArray read the most recent query's rows. JSON conditions go through
 * parseCondition before reaching the driver; it turns _id strings into ObjectIds and $like into a
 * case-insensitive contains regex. Writes go through insert, save, updateOne or updateMany.
 * deleteOne sets st to "Y", where insert defaults st to "N". Each operation logs its timing when
 * it is slow or in development mode, unless silenced.
 */
package com.privolix.server.db.mgo;

import com.privolix.server.Action;
import com.privolix.server.log.Logger;
import com.privolix.server.tools.Resources;
import com.privolix.server.tools.Utils;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.UpdateResult;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

public class MgoBean {
	/**
	 * Rows of the most recent find or findOne, one map per document. Every query replaces them, so
	 * a bean should run one query at a time and be read before the next query.
	 */
	private List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
	/**
	 * Match count set by the paged finds and by findOneAndUpdate. The non-paged finds set it to 0,
	 * so getTotalSize falls back to the row count.
	 */
	private long totalSize;
	/**
	 * Collection name of the last query, used only in the getters' error messages.
	 */
	private String name;
	private MongoDatabase mdb;
	/**
	 * When true, every operation skips its timing log. Otherwise a log is written when a call
	 * takes over 30 ms or Resources.DEVELOPMENT is set.
	 */
	private boolean slience=false;

	public MgoBean(MongoDatabase mdb) {
		this.mdb = mdb;
	}
	
	/**
	 * Shares the database handle held by the action instead of opening its own.
	 */
	public MgoBean(Action action) {
		this.mdb = action.mdb;
	}
	
	
	/**
	 * Applies doc as the update to the first document matching condition and returns the document
	 * the driver gives back, or null when nothing matches. Unlike updateOne, doc goes to the
	 * driver as is, not wrapped in $set, so it must carry its own update operators. A null or
	 * empty condition throws instead of touching the collection.
	 */
	public Document findOneAndUpdate(String table,JSONObject condition,Document doc) throws Exception{
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		totalSize=0;
		if(condition!=null&&condition.length()>0){
			BasicDBObject searchCond=parseCondition(condition);
			// Counted before the update, so totalSize reports how many documents matched even
			// though only one is changed.
			totalSize=docs.count(searchCond);
			Document d=docs.findOneAndUpdate(searchCond, doc);
			if(!slience){
				long e = System.currentTimeMillis();
				if(e-s>30L||Resources.DEVELOPMENT){
					Logger.debug("FindOneAndUpdate ["+table+"] condition:["+condition+"],document:["+doc+"].......("+s+")");
					Logger.debug("FoundAndUpdated size:"+1+"("+s+") ....ok("+(e - s) + ")ms");
				}
			}
			return d;
		}else{
			throw new Exception("MongoDB 更新数据必须带条件");
		}
	}

	/**
	 * Parses both strings as JSON. An invalid condition throws from JSONObject, while an invalid
	 * or empty sort becomes an empty sort object through toDBObject.
	 */
	public int find(String table, String condition,String sort,int start,int limit) {
		JSONObject conditionO=new JSONObject(condition);
		return find(table,conditionO,toDBObject(sort),start,limit);
	}

	/**
	 * Pages through the matches with a 1-based start: start 11 with limit 10 skips 10 documents
	 * and returns the 11th to 20th. totalSize gets the full match count, so callers can compute
	 * page counts. Returns the number of rows loaded into values.
	 */
	public int find(String table, JSONObject condition,BasicDBObject sort,int start,int limit) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		FindIterable<Document> fi=null;
		totalSize=0;
		if(condition!=null&&condition.length()>0){
			BasicDBObject searchCond=parseCondition(condition);
			totalSize=docs.count(searchCond);
			fi = docs.find(searchCond);
		}else{
			totalSize=docs.count();
			fi = docs.find();
		}
		// Any start below 1 is treated as the first document, so skip never gets a negative value.
		if(start<=0){
			start=1;
		}
		fi.skip(start-1);
		// A limit of 0 means no limit to the MongoDB driver, so every match from start onward is
		// returned.
		fi.limit(limit);
		if(sort!=null){
			 fi.sort(sort);
		}
		 MongoCursor<Document> mongoCursor = fi.iterator();
		values.clear();
		while (mongoCursor.hasNext()) {
			// Each document becomes its own map, and getValue adds flattened dotted keys for
			// nested documents.
			Map<String,Object> m=new HashMap<String,Object>();
			Document document=mongoCursor.next();
			for(Map.Entry<String, Object> en:document.entrySet()){
				String key=en.getKey();
				Object val=en.getValue();
				getValue(null,key,val,m);
			}
			values.add(m);
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("Find [" + table + "] condition:[" + condition+ "] sort:["+sort+ "],start:[" + start+ "],limit:[" + limit
					+ "].......(" + s + ")");
				Logger.debug("Found size:" + values.size() + ",total size："
					+ totalSize + " (" + s + ") ....ok(" + (e - s)+ ")ms");
			}
		}
		return values.size();
	}

	/**
	 * Same paging as the JSONObject overload, but the condition goes to the driver as is, with no
	 * _id or $like conversion. A null condition matches every document.
	 */
	public int find(String table, BasicDBObject condition,BasicDBObject sort,int start,int limit) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		FindIterable<Document> fi=null;
		totalSize=0;
		if(condition!=null){
			totalSize=docs.count(condition);
			fi = docs.find(condition);
		}else{
			totalSize=docs.count();
			fi = docs.find();
		}
		if(start<=0){
			start=1;
		}
		fi.skip(start-1);
		fi.limit(limit);
		if(sort!=null){
			 fi.sort(sort);
		}
		 MongoCursor<Document> mongoCursor = fi.iterator();
		values.clear();
		while (mongoCursor.hasNext()) {
			Map<String,Object> m=new HashMap<String,Object>();
			Document document=mongoCursor.next();
			for(Map.Entry<String, Object> en:document.entrySet()){
				String key=en.getKey();
				Object val=en.getValue();
				getValue(null,key,val,m);
			}
			values.add(m);
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("Find [" + table + "] condition:[" + condition+ "] sort:["+sort+ "],start:[" + start+ "],limit:[" + limit
					+ "].......(" + s + ")");
				Logger.debug("Found size:" + values.size()
					+ "(" + s + ") ....ok(" + (e - s) + ")ms");
			}
		}
		return values.size();
	}
	
	/**
	 * Loads all matches with no paging. condition must be valid JSON, and sort falls back to an
	 * empty object when it is not.
	 */
	public int find(String table, String condition,String sort) {
		JSONObject conditionO=new JSONObject(condition);
		return find(table,conditionO,toDBObject(sort));
	}
	
	/**
	 * Copies the top-level keys of a JSON string into a BasicDBObject. Null, empty or unparsable
	 * input yields an empty object, so callers always get a non-null sort. Nested JSON values are
	 * copied as org.json objects, not converted.
	 */
	public static BasicDBObject toDBObject(String str){
		BasicDBObject b=new BasicDBObject();
		if(str!=null&&str.length()>0){
			// Parse errors are swallowed here, which is what lets a bad sort string degrade to no
			// sort.
			try{
				JSONObject o=new JSONObject(str);
				if(o!=null&&o.length()>0){
					for(String key:o.keySet()){
						b.put(key, o.get(key));
					}
					return b;
				}
			}catch(Exception e){
				
			}
		}
		return b;
	}
	
	/**
	 * Same shallow copy as the string overload, starting from parsed JSON. Null or empty input
	 * gives an empty object.
	 */
	public static BasicDBObject toDBObject(JSONObject o){
		BasicDBObject b=new BasicDBObject();
		if(o!=null&&o.length()>0){
			for(String key:o.keySet()){
				b.put(key, o.get(key));
			}
			return b;
		}
		return b;
	}

	/**
	 * Loads every match with no paging, limiting the returned fields to cols when it is given. A
	 * null cols returns whole documents.
	 */
	public int find(String table, BasicDBObject condition,BasicDBObject sort,BasicDBObject cols) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		FindIterable<Document> fi=null;
		if(condition!=null){
			if(cols!=null){
				fi = docs.find(condition).projection(cols);
			}else{
				fi = docs.find(condition);
			}
		}else{
			if(cols!=null){
				fi = docs.find().projection(cols);
			}else{
				fi = docs.find();
			} 
		}
		
		if(sort!=null){
			 fi.sort(sort);
		}
		 MongoCursor<Document> mongoCursor = fi.iterator();
		 values.clear();
		 // Reset so that getTotalSize reports the number of rows loaded.
		 totalSize=0;
		while (mongoCursor.hasNext()) {
			Map<String,Object> m=new HashMap<String,Object>();
			Document document=mongoCursor.next();
			for(Map.Entry<String, Object> en:document.entrySet()){
				String key=en.getKey();
				Object val=en.getValue();
				getValue(null,key,val,m);
			}
			values.add(m);
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("Find [" + table + "] condition:[" + condition+ "] sort:["+sort+ "] showCols:["+cols+ "].......(" + s + ")");
				Logger.debug("Found size:" + values.size()+ "(" + s + ") ....ok(" + (e - s) + ")ms");
			}
		}
		return values.size();
	}

	/**
	 * Unpaged find with a driver-ready condition, loading every match into values.
	 */
	public int find(String table, BasicDBObject condition,BasicDBObject sort) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		FindIterable<Document> fi=null;
		if(condition!=null){
			fi = docs.find(condition);
		}else{
			fi = docs.find();
		}
		if(sort!=null){
			 fi.sort(sort);
		}
		 MongoCursor<Document> mongoCursor = fi.iterator();
		 values.clear();
		 totalSize=0;
		while (mongoCursor.hasNext()) {
			Map<String,Object> m=new HashMap<String,Object>();
			Document document=mongoCursor.next();
			for(Map.Entry<String, Object> en:document.entrySet()){
				String key=en.getKey();
				Object val=en.getValue();
				getValue(null,key,val,m);
			}
			values.add(m);
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("Find [" + table + "] condition:[" + condition+ "] sort:["+sort+ "].......(" + s + ")");
				Logger.debug("Found size:" + values.size()+ "(" + s + ") ....ok(" + (e - s) + ")ms");
			}
		}
		return values.size();
	}

	/**
	 * Unpaged find with a JSON condition, converted by parseCondition so that _id and $like are
	 * handled.
	 */
	public int find(String table, JSONObject condition,BasicDBObject sort) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		FindIterable<Document> fi=null;
		if(condition!=null&&condition.length()>0){
			BasicDBObject searchCond=parseCondition(condition);
			fi = docs.find(searchCond);
		}else{
			fi = docs.find();
		}
		if(sort!=null){
			 fi.sort(sort);
		}
		if(fi!=null){
			 MongoCursor<Document> mongoCursor = fi.iterator();
			 values.clear();
			 totalSize=0;
			while (mongoCursor.hasNext()) {
				Map<String,Object> m=new HashMap<String,Object>();
				Document document=mongoCursor.next();
				for(Map.Entry<String, Object> en:document.entrySet()){
					String key=en.getKey();
					Object val=en.getValue();
					getValue(null,key,val,m);
				}
				values.add(m);
			}
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("Find [" + table + "] condition:[" + condition+ "] sort:["+sort+ "].......(" + s + ")");
				Logger.debug("Found size:" + values.size()+ "(" + s + ") ....ok(" + (e - s) + ")ms");
			}
		}
		return values.size();
	}

	/**
	 * Puts val under the lowercased, dot-joined key. For a nested Document it recurses, so each
	 * inner field also gets its own entry. For example {"Addr":{"City":"X"}} yields "addr" holding
	 * the whole Document and "addr.city" holding "X". Keys that differ only in case collide, and
	 * the later one overwrites the earlier.
	 */
	private void getValue(String parentKey, String key, Object val,
			Map<String, Object> m) {
		String newKey=key;
		if(parentKey!=null&&parentKey.length()>0){
			newKey=parentKey+"."+key;
		}
		newKey=newKey.toLowerCase();
		m.put(newKey,val);
		if(val instanceof Document){
			Document dbo=(Document)val;
			for(String k:dbo.keySet()){
				Object o=dbo.get(k);
				getValue(newKey,k,o,m);
			}
		}else if(val instanceof ObjectId){
			//把mongodb的exid对象改成字符串
			ObjectId id=(ObjectId)val;
			// Overwrites the entry put above, so getters and JSON output see the hex string rather
			// than the ObjectId.
			m.put(newKey,id.toString());
		}
	}

	/**
	 * Returns an empty object for null or empty input, which as a filter matches every document.
	 */
	private BasicDBObject parseCondition(JSONObject os) {
		BasicDBObject list=new BasicDBObject();
		if(os!=null&&os.length()>0){
			parseCondition2(os,list,null,null);
		}
		return list;
	}

	
	
	/**
	 * Copies a JSON condition into dbo recursively. Nested objects, in arrays too, become nested
	 * BasicDBObjects, arrays become Object arrays, and scalars go in as they are, except for the
	 * two keys handled below.
	 */
	private void parseCondition2(JSONObject o, BasicDBObject dbo,
			String oldkey, BasicDBObject old) {
		for(String key:o.keySet()){
			Object val= o.get(key);
			// A nested object is attached before recursing. Its key and parent are passed down so
			// that a $like inside it can replace it in the parent.
			if(val instanceof JSONObject){
				BasicDBObject temp=new BasicDBObject();
				dbo.put(key, temp);
				parseCondition2((JSONObject)val, temp,key,dbo);
			}else if(val instanceof JSONArray){
				List<Object> os=new ArrayList<Object>();
				JSONArray vals=(JSONArray)val;
				int l=vals.length();
				for(int i=0;i<l;i++){
					Object v=vals.get(i);
					if(v instanceof JSONObject){
						BasicDBObject temp=new BasicDBObject();
						parseCondition2((JSONObject)v, temp,null,null);
						v=temp;
					}
					os.add(v);
				}
				dbo.put(key,os.toArray());
			}else {
				// Any scalar _id, at any depth, must be a 24-hex-digit string, since the ObjectId
				// constructor rejects anything else.
				if(key.equalsIgnoreCase("_id")){
					dbo.put(key, new ObjectId(String.valueOf(val)));
				}else if(key.equalsIgnoreCase("$like")){
					Pattern pattern = Pattern.compile("^.*"+escapeRegex(String.valueOf(val))+".*$", Pattern.CASE_INSENSITIVE);
					old.put(oldkey,pattern);
				}else{
					dbo.put(key, val);
				}
			}
		}
	}

	/**
	 * Backslash-escapes every regex metacharacter in the list, so "a+b" becomes "a\+b". The buffer
	 * is sized for the case where every character is escaped.
	 */
	private static String escapeRegex(String text) {
		StringBuilder sb = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Loads at most one row: the first match of a driver-ready condition, or the first document of
	 * the collection when the condition is null. Returns 1 when a document is found, 0 when not.
	 */
	public int findOne(String table, BasicDBObject condition) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		Document fi=null;
		if(condition!=null){
			fi = docs.find(condition).first();
		}else{
			fi = docs.find().first();
		}
		values.clear();
		if(fi!=null){
			Map<String, Object> m=new HashMap<String, Object>();
			for(Map.Entry<String, Object> en:fi.entrySet()){
				String key=en.getKey();
				Object val=en.getValue();
				getValue(null,key,val,m);
			}
			values.add(m);
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("FindOne [" + table + "] condition:[" + condition+ "] .......(" + s + ")");
				Logger.debug("Found size:" + values.size()
					+ "(" + s + ") ....ok(" + (e - s) + ")ms");
			}
		}
		return values.size();
	}

	/**
	 * The id must be a valid hex ObjectId string, or the constructor throws before any query runs.
	 */
	public int findOneById(String table, String _id) {
		return findOne(table,new BasicDBObject("_id",new ObjectId(_id)));
	}
	
	/**
	 * Invalid JSON throws from JSONObject before any query runs.
	 */
	public int findOne(String table, String condition) {
		return findOne(table,new JSONObject(condition));
	}

	/**
	 * The condition is converted through parseCondition, so _id strings and $like work here.
	 * Returns 0 with values empty when nothing matches; the not-found path logs under the same
	 * rules before returning.
	 */
	public int findOne(String table, JSONObject condition) {
		long s = System.currentTimeMillis();
		name=table;
		MongoCollection<Document> docs = mdb.getCollection(table);
		Document fi=null;
		if(condition!=null&&condition.length()>0){
			BasicDBObject searchCond=parseCondition(condition);
			fi = docs.find(searchCond).first();
		}else{
			fi = docs.find().first();
		}
		values.clear();
		if(fi!=null){
			Map<String, Object> m=new HashMap<String, Object>();
			for(Map.Entry<String, Object> en:fi.entrySet()){
				String key=en.getKey();
				Object val=en.getValue();
				getValue(null,key,val,m);
			}
			values.add(m);
		}else{
			if(!slience){
				long e = System.currentTimeMillis();
				if(e-s>30L||Resources.DEVELOPMENT){
					Logger.debug("FindOne [" + table + "] condition:[" + condition+ "] .......(" + s + ")");
					Logger.debug("Found size:" + values.size()
						+ "(" + s + ") ....ok(" + (e - s) + ")ms");
				}
			}
			return 0;
		}
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("FindOne [" + table + "] condition:[" + condition+ "] .......(" + s + ")");
				Logger.debug("Found size:" + values.size()
					+ "(" + s + ") ....ok(" + (e - s) + ")ms");
			}
		}
		return values.size();
	}
	
	/**
	 * Parses str as JSON into a Document and inserts it through the Document overload, so st
	 * defaulting and validation apply too.
	 */
	public String insert(String table,String str) throws Exception{
		Document doc=Document.parse(str);
		return this.insert(table,doc);
	}
	
	
	/**
	 * A non-empty _id, String or ObjectId, updates that document with $set. An empty one is
	 * removed so that insert gets a generated id. The id is returned in both cases.
	 */
	public String save(String table,Document doc) throws Exception{
		String id="";
		if(doc.containsKey("_id")){
			// Objects.toString turns a null _id into null and an ObjectId into its hex string.
			// Both String and ObjectId ids therefore reach updateOne as a string it can turn back
			// into an ObjectId, and a null _id takes the insert path.
			String _id=Objects.toString(doc.get("_id"),null);
			if(_id!=null&&_id.length()>0){
				id=_id;
				this.updateOne(table, doc, _id);
			}else{
				doc.remove("_id");
				id=this.insert(table, doc);
			}
		}else{
			id=this.insert(table, doc);
		}
		return id;
	}
	
	/**
	 * Removes _id from doc before building the update, so the caller's document loses the key and
	 * the $set carries only the other fields. Returns the matched count, which is 1 even when no
	 * field value actually changed.
	 */
	private long updateOne(String table, Document doc, String _id) {
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		Bson filter=Filters.eq("_id", new ObjectId(_id));
		if(doc.containsKey("_id")){
			doc.remove("_id");
		}
		UpdateResult ur=docs.updateOne(filter, new Document("$set", doc));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateOne [" + table + "] document:[" + doc+ "],_id:["+_id+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	/**
	 * Fills st with "N" when it is absent and drops a null _id so the driver generates one. It
	 * then runs the table's BItems validation before writing. The driver sets the generated _id on
	 * doc, which is why the id can be read back after insertOne.
	 */
	public String insert(String table,Document doc) throws Exception{
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		// st starts as "N"; deleteOne later sets it to "Y" instead of removing the document.
		if(!doc.containsKey("st")){
			doc.append("st", "N");
		}
		if(doc.containsKey("_id")){
			if (doc.get("_id") == null) {
				doc.remove("_id");
			}
		}
		// Validation runs before insertOne, so if validate throws, the document is never written.
		BItems bi=BItems.initialize(table);
		bi.validate(doc);
		docs.insertOne(doc);
		ObjectId id=doc.getObjectId("_id");
		long e = System.currentTimeMillis();
		if(!slience){
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("Insert [" + table + "] document:[" + doc+ "] .......(" + s + ")");
				Logger.debug("Inserted("+s+")_id=["+id.toString()+"]  ....ok(" + (e - s) + ")ms");
			}
		}
		return id.toString();
	}
	
	/**
	 * Sets the given fields on the document with this id through $set, leaving its other fields
	 * unchanged. Returns the matched count, which is 0 when no document has the id.
	 */
	public long updateOne(String table,BasicDBObject dbo,String _id){
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		Document filter=new Document("_id", new ObjectId(_id));
		UpdateResult ur=docs.updateOne(filter, new Document("$set", dbo));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateOne [" + table + "] document:[" + dbo+ "],_id:["+_id+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	/**
	 * Same $set update, applied to the first document matching an arbitrary filter.
	 */
	public long updateOne(String table,DBObject doc,Document filter){
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		UpdateResult ur=docs.updateOne(filter, new Document("$set", doc));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateOne [" + table + "] document:[" + doc+ "],filter:["+filter+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	/**
	 * Bson overload, so that Filters helpers can build the filter.
	 */
	public long updateOne(String table,DBObject doc,Bson filter){
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		UpdateResult ur=docs.updateOne(filter, new Document("$set", doc));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateOne [" + table + "] document:[" + doc+ "],filter:["+filter+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	/**
	 * Applies the same $set to every match and returns how many documents matched.
	 */
	public long updateMany(String table,DBObject doc,Document filter){
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		UpdateResult ur=docs.updateMany(filter, new Document("$set", doc));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateMany [" + table + "] document:[" + doc+ "],filter:["+filter+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	/**
	 * Bson filter variant of updateMany.
	 */
	public long updateMany(String table,DBObject doc,Bson filter){
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		UpdateResult ur=docs.updateMany(filter, new Document("$set", doc));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateMany [" + table + "] document:[" + doc+ "],filter:["+filter+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	/**
	 * Sets st to "Y" instead of removing the document. The document stays in the collection, and
	 * find calls still return it unless their condition filters on st. Returns 1 when the id
	 * matched, 0 otherwise.
	 */
	public long deleteOne(String table,String id){
		Document newdoc=new Document();
		newdoc.put("st", "Y");
		long s = System.currentTimeMillis();
		MongoCollection<Document> docs = mdb.getCollection(table);
		Bson filter=Filters.eq("_id", new ObjectId(id));
		UpdateResult ur=docs.updateOne(filter, new Document("$set", newdoc));
		long rs=ur.getMatchedCount();
		if(!slience){
			long e = System.currentTimeMillis();
			if(e-s>30L||Resources.DEVELOPMENT){
				Logger.debug("UpdateOne [" + table + "] document:[" + newdoc+ "],_id:["+id+ "] .......(" + s + ")");
				Logger.debug("Updated size:["+rs+"](" + s + ")   ....ok(" + (e - s) + ")ms");
			}
		}
		return rs;
	}
	
	public MongoDatabase getMdb() {
		return mdb;
	}

	/**
	 * Returns the live list, so a later query on this bean changes what the caller holds.
	 */
	public List<Map<String, Object>> getValues() {
		return values;
	}

	/**
	 * Zero is taken as "not counted": after an unpaged find that loaded 5 rows, this returns 5. A
	 * paged query with no matches also yields 0 here, since values is empty.
	 */
	public long getTotalSize() {
		if (totalSize==0) {
			totalSize = values.size();
		}
		return totalSize;
	}

	/**
	 * Number of rows loaded by the last query, ignoring paging totals.
	 */
	public long getResultSize() {
		return values.size();
	}

	public String getStringValue(String param) throws Exception {
		return this.getStringValue(param,0);
	}

	/**
	 * Keys are lowercased to match the keys getValue stores, so lookups ignore case, and nested
	 * fields use dotted paths such as "addr.city". A missing or null field gives "". A row index
	 * at or past values.size() throws with the collection name.
	 */
	public String getStringValue(String param, int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = null;
		if (values.size() > i) {
			map = values.get(i);
		}
		if (map != null) {
			Object obj = map.get(param);
			if (obj != null) {
				return String.valueOf(obj);
			} else {
				return "";
			}
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	public Long getLongValue(String param) throws Exception{
		return getLongValue(param,0);
	}
	
	
	/**
	 * Parses through Double and truncates, so "12.9" gives 12 and "-3.7" gives -3. A missing field
	 * gives 0. An index out of range throws from values.get rather than with the message below.
	 */
	public Long getLongValue(String param,int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Double temp = 0.0;
			Object obj = map.get(param);
			if(obj!=null){
				try{
					temp=Double.parseDouble(String.valueOf(obj));
				}catch(Exception e){
					throw new  Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to long" );
				}
			}
			return temp.longValue();
		}else{
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	public boolean getBooleanValue(String param) throws Exception{
		return getBooleanValue(param,0);
	}
	/**
	 * A missing or null field gives false. Otherwise Utils.isTrue decides, and any exception it
	 * throws is rewrapped with the collection name.
	 */
	public boolean getBooleanValue(String param,int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Object obj = map.get(param);
			if (obj != null) {
				try{
					return Utils.isTrue(obj);
				}catch(Exception e){
					throw new  Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to Boolean" );
				}
			} else {
				return false;
			}
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	/**
	 * Parses through Float and then truncates, so "7.5" gives 7. Float's 24-bit mantissa means
	 * 16777217 comes back as 16777216. A missing field gives 0.
	 */
	public Integer getIntegerValue(String param,int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Float temp = 0f;
			Object obj = map.get(param);
			if(obj!=null){
				try{
					temp=Float.parseFloat(String.valueOf(obj));
				}catch(Exception e){
					throw new  Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to integer" );
				}
			}
			return temp.intValue();
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	public Integer getIntegerValue(String param) throws Exception {
		return this.getIntegerValue(param,0);
	}
	
	/**
	 * When plain parsing fails, a value with at most one comma, such as "1,234.5", has the comma
	 * removed and gives 1234.5. "1,234,567" fails the pattern and throws. A missing field gives 0.
	 */
	public Float getFloatValue(String param,int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Float temp = 0f;
			Object obj = map.get(param);
			String objStr=String.valueOf(obj);
			if(obj!=null){
				try{
					temp=Float.parseFloat(objStr);
				}catch(Exception e){
					if(objStr.matches("\\d*,?\\d*\\.?\\d*")){
						objStr=objStr.replace(",", "");
						temp=Float.parseFloat(objStr);
					}else{
						throw new  Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to float" );
					}
				}
			}
			return temp;
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	public Float getFloatValue(String param) throws Exception {
		return this.getFloatValue(param,0);
	}
	
	/**
	 * A missing field gives 0.0, and any unparsable text throws with the collection name.
	 */
	public Double getDoubleValue(String param,int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Double temp = 0.0;
			Object obj = map.get(param);
			if(obj!=null){
				try{
					temp=Double.parseDouble(String.valueOf(obj));
				}catch(Exception e){
					throw new  Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to double" );
				}
			}
			return temp;
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	public Double getDoubleValue(String param) throws Exception {
		return this.getDoubleValue(param,0);
	}
	
	/**
	 * A missing field gives null, and date objects of the listed types are converted to
	 * java.sql.Date. Any other value is parsed as text, first as yyyy-MM-dd and then as yyyyMMdd;
	 * if both fail, the method throws with the collection name.
	 */
	public Date getDateValue(String param,int i) throws Exception {
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Date temp = new Date(System.currentTimeMillis());
			Object obj = map.get(param);
			if(obj!=null){
				if (obj instanceof Date) {
					temp = (Date) obj;
				} else if (obj instanceof java.util.Date) {
					temp = new Date(((java.util.Date)obj).getTime());
				} else if (obj instanceof java.sql.Timestamp) {
					temp = new Date(((java.sql.Timestamp)obj).getTime());
				} else if (obj instanceof oracle.sql.DATE) {
					temp = new Date(((oracle.sql.DATE)obj).dateValue().getTime());
				} else if (obj instanceof oracle.sql.TIMESTAMP) {
					temp = new Date(((oracle.sql.TIMESTAMP)obj).dateValue().getTime());
				} else {
					
					try {
						java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
								"yyyy-MM-dd");
						try {
							temp = new Date(sdf.parse(String.valueOf(obj)).getTime());
						} catch (Exception e) {
							
							sdf = new java.text.SimpleDateFormat("yyyyMMdd");
							try {
								temp = new Date(sdf.parse(String.valueOf(obj)).getTime());
							} catch (Exception e1) {
								throw e1;
							}
						}
					} catch (Exception e) {
						throw new Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to date" );
					}
				}
			}else{
				return null;
			}
			return temp;
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
	}
	
	public Date getDateValue(String param) throws Exception {
		return this.getDateValue(param,0);
	}
	
	/**
	 * Any failure, including a missing field whose null date cannot be formatted or a bad format
	 * pattern, returns "" instead of throwing.
	 */
	public String getFormatStringValue(String param, String format,int i) throws Exception {
		try {
			Date date = getDateValue(param, i);
			java.text.SimpleDateFormat sf = new java.text.SimpleDateFormat(
					format);
			return sf.format(date);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Returns the first row's live map, or a new empty map when nothing was loaded.
	 */
	public Map<String,Object> toMap(){
		if (values.size() > 0) {
			return values.get(0);
		}else{
			return new HashMap<String,Object>();
		}
	}
	
	public List<String> getListValue(String param) throws Exception {
		return this.getListValue(param, 0);
	}

	public BasicDBList getDBListValue(String param) throws Exception {
		return getDBListValue(param, 0);
	}
	
	/**
	 * Copies the list from getListValue into a BasicDBList, so the result can go straight into a
	 * driver query or update.
	 */
	public BasicDBList getDBListValue(String param,int i) throws Exception {
		BasicDBList li=new BasicDBList();
		li.addAll(this.getListValue(param, i));
		return li;
	}
	
	/**
	 * A List field is returned as the stored list itself through an unchecked cast, so its
	 * elements may not be Strings. Any other value becomes a one-element list of its text, and a
	 * missing field gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getListValue(String param,int i)throws Exception {
		List<String> list=new ArrayList<String>();
		if (param == null) {
			param = "";
		}
		param = param.toLowerCase();
		Map<String, Object> map = values.get(i);
		if (map != null) {
			Object obj = map.get(param);
			if (obj != null) {
				try {
					if (!(obj instanceof List)) {
						list.add(String.valueOf(obj));
					} else {
						return (List<String>) obj;
					}
				} catch (Exception e) {
					throw new  Exception("Get collection[" + name+ "] result value error: can't convert result value ["+obj+"]to double" );
				}
			}
		} else {
			throw new Exception("Get collection[" + name
					+ "] result value error:invalid result row num:" + i
					+ ",entity total result row num is :" + values.size());
		}
		return list;
	}
	
	public String getFormatStringValue(String param, String format)
			throws Exception {
		return getFormatStringValue(param, format, 0);
	}
	
	/**
	 * Builds one JSONObject per loaded row, keyed by the flattened lowercase keys, so nested
	 * fields appear both as objects and as dotted keys.
	 */
	public JSONArray toArray(){
		JSONArray list=new JSONArray();
		for(Map<String,Object> m:values){
			JSONObject o=new JSONObject(m);
			list.put(o);
		}
		return list;
	}
	
	/**
	 * Converts only the first row, or returns an empty object when nothing was loaded.
	 */
	public JSONObject toJson(){
		if (values.size() > 0) {
			return new JSONObject(values.get(0));
		}else{
			return new JSONObject();
		}
	}

	public boolean isSlience() {
		return slience;
	}

	/**
	 * Silencing affects only logging; queries and their results are unchanged.
	 */
	public void setSlience(boolean slience) {
		this.slience = slience;
	}
}
