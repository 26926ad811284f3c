package com.privolix.server.db.mgo;

import com.privolix.enuts.ColumnType;
import com.privolix.server.ms.MsInfo;
import com.privolix.server.tools.NettyUtils;
import com.privolix.server.tools.Resources;
import com.privolix.server.tools.Utils;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.OrderedMap;
import org.apache.commons.collections4.map.LinkedMap;
import org.bson.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class BItems {
	/**
	 * initialize consults this map by code and skips it when Resources.DEVELOPMENT is set, so the
	 * XML is re-read on each call.
	 */
	private static Map<String, BItems> bItems = new HashMap<String, BItems>();
	private String code;
	private String name;
	private File file;
	/**
	 * LinkedMap keeps insertion order, so validation runs in file order starting with _id.
	 */
	private OrderedMap<String, BItem> flats = new LinkedMap<String, BItem>();
	private List<BItem> items = new ArrayList<BItem>();

	public Document toDocument(Map<String, String> vals) {
		Document doc = new Document();
		for (BItem bi : this.items) {
			String code = bi.getCode();
			BasicDBObject odb = new BasicDBObject();
			// For a flat item this empty object is overwritten below, since append replaces an
			// existing key; only items with children keep it.
			doc.append(code, odb);
			if (bi.getItems().size() > 0) {
				for (BItem b : bi.getItems()) {
					// Child "city" under "addr" reads its value from vals key "addr.city".
					String _code = code + "." + b.getCode();
					String val = Utils.getMapStringValue(vals, _code);
					odb.append(b.getCode(), val);
				}
			} else {
				String val = Utils.getMapStringValue(vals, code);
				doc.append(code, val);
			}
		}
		return doc;
	}

	public void validate(Document doc) throws Exception {
		Map<String, String> vals = new HashMap<String, String>();
		// Flattens one level only: a nested value under "addr" becomes keys like "addr.city", so
		// the result lines up with the keys in flats.
		for (String key : doc.keySet()) {
			Object val = doc.get(key);
			if (val instanceof Document) {
				Document ds = (Document) val;
				for (String key2 : ds.keySet()) {
					String val2 = Objects.toString(ds.get(key2), null);
					vals.put(key + "." + key2, val2);
				}
			} else if (val instanceof BasicDBObject) {
				BasicDBObject ds = (BasicDBObject) val;
				for (String key2 : ds.keySet()) {
					String val2 = ds.getString(key2);
					vals.put(key + "." + key2, val2);
				}
			} else if (val instanceof BasicDBList) {
				BasicDBList ds = (BasicDBList) val;
				vals.put(key, Utils.getListString(ds.toArray()));
			} else if (val instanceof DBObject) {
				DBObject ds = (DBObject) val;
				for (String key2 : ds.keySet()) {
					String val2 = String.valueOf(ds.get(key2));
					vals.put(key + "." + key2, val2);
				}
			} else {
				// String.valueOf turns a null top-level value into the text "null", whereas
				// missing keys stay null.
				vals.put(key, String.valueOf(val));
			}
		}

		// Iterates the schema, not the document: a schema field absent from doc is validated with
		// null, and document fields unknown to the schema are not checked.
		for (Map.Entry<String, BItem> er : this.flats.entrySet()) {
			String key = er.getKey();
			BItem bi = er.getValue();
			String val = vals.get(key);
			bi.validate(val, key, this.name);
		}
	}

	public static BItems initialize(String code) throws Exception {
		BItems bi = bItems.get(code);
		if (bi == null || Resources.DEVELOPMENT) {
			bi = new BItems();
			bi.code = code;
			File baseFile = new File(NettyUtils.getRootContent() + "/configures/database/mgo");
			File file = MsInfo.getFile(baseFile, code, "xml");
			if (file != null) {
				bi.file = file;
				// The schema name is the file name before its first "-"; "orders-main.xml" gives
				// "orders".
				String name = Utils.getFileNameWithoutExt(file.getName()).split("-")[0];
				bi.name = name;
			}
			if (bi.file == null)
				throw new Exception("没有找到对应的MgoBean的配置文件");
			SAXReader read = new SAXReader();
			org.dom4j.Document doc = read.read(file);
			// Two XML layouts are accepted; /doc/item is read only when /table/column yields
			// nothing.
			List<Element> items = doc.selectNodes("/table/column");
			if (items == null || items.size() <= 0) {
				items = doc.selectNodes("/doc/item");
			}
			// Every schema gets this non-nullable string _id of length 32 as its first item and
			// first flats entry.
			BItem _id = new BItem();
			_id.setCode("_id");
			_id.setLength(32);
			_id.setName("_ID");
			_id.setNullable(false);
			_id.setRef("");
			_id.setType(ColumnType.STRING);
			bi.items.add(_id);
			bi.flats.put("_id", _id);
			for (int i = 0; i < items.size(); i++) {
				Element it = items.get(i);
				String _code = it.attributeValue("code");
				String name = it.attributeValue("name");
				String type = it.attributeValue("type");
				String nullable = it.attributeValue("nullable");
				String length = it.attributeValue("length");
				String bindType = it.attributeValue("bindType");
				String bindData = it.attributeValue("bindData");
				String ref = it.attributeValue("ref");
				BItem b = new BItem();
				b.setCode(_code);
				b.setName(name);
				// Type matching ignores case; a missing or unrecognized type stays STRING.
				b.setType(ColumnType.STRING);
				try {
					if ("long".equalsIgnoreCase(type))
						b.setType(ColumnType.LONG);
					else if ("int".equalsIgnoreCase(type))
						b.setType(ColumnType.INT);
					else if ("date".equalsIgnoreCase(type))
						b.setType(ColumnType.DATE);
					else if ("float".equalsIgnoreCase(type))
						b.setType(ColumnType.FLOAT);
					else if ("datetime".equalsIgnoreCase(type))
						b.setType(ColumnType.DATETIME);
				} catch (Exception ex) {

				}
				b.setNullable(Utils.isTrue(nullable));
				try {
					// A missing or non-numeric length throws NumberFormatException, which is
					// swallowed, leaving the BItem's default length.
					b.setLength(Integer.parseInt(length));
				} catch (Exception ex) {

				}
				// Only these seven bind types are recorded; for any other value bindData is
				// ignored as well.
				if ("codetable".equalsIgnoreCase(bindType)) {
					b.setBindType("codetable");
					b.setBindData(bindData);
				} else if ("treecodetable".equalsIgnoreCase(bindType)) {
					b.setBindType("treecodetable");
					b.setBindData(bindData);
				} else if ("csql".equalsIgnoreCase(bindType)) {
					b.setBindType("csql");
					b.setBindData(bindData);
				} else if ("tsql".equalsIgnoreCase(bindType)) {
					b.setBindType("tsql");
					b.setBindData(bindData);
				} else if ("mgo".equalsIgnoreCase(bindType)) {
					b.setBindType("mgo");
					b.setBindData(bindData);
				} else if ("cmgo".equalsIgnoreCase(bindType)) {
					b.setBindType("cmgo");
					b.setBindData(bindData);
				} else if ("tmgo".equalsIgnoreCase(bindType)) {
					b.setBindType("tmgo");
					b.setBindData(bindData);
				}

				b.setRef(ref);
				bi.items.add(b);
				bi.flats.put(_code, b);
				// Any child element, whatever its tag, makes the item EXT and overrides the type
				// read above.
				List<Element> its = it.elements();
				if (its != null && its.size() > 0) {
					b.setType(ColumnType.EXT);
					for (int k = 0; k < its.size(); k++) {
						Element e = its.get(k);
						String subCode = e.attributeValue("code");
						String subName = e.attributeValue("name");
						String subType = e.attributeValue("type");
						String subNullable = e.attributeValue("nullable");
						String subLength = e.attributeValue("length");
						String subBindType = e.attributeValue("bindType");
						String subBindData = e.attributeValue("bindData");
						String subRef = e.attributeValue("ref");
						BItem b1 = new BItem();
						b1.setCode(subCode);
						b1.setName(subName);
						b1.setType(ColumnType.STRING);
						try {
							if ("long".equalsIgnoreCase(subType))
								b1.setType(ColumnType.LONG);
							else if ("int".equalsIgnoreCase(subType))
								b1.setType(ColumnType.INT);
							else if ("date".equalsIgnoreCase(subType))
								b1.setType(ColumnType.DATE);
							else if ("float".equalsIgnoreCase(subType))
								b1.setType(ColumnType.FLOAT);
							else if ("datetime".equalsIgnoreCase(subType))
								b1.setType(ColumnType.DATETIME);
						} catch (Exception ex) {

						}
						b1.setNullable(Utils.isTrue(subNullable));
						try {
							b1.setLength(Integer.parseInt(subLength));
						} catch (Exception ex) {

						}
						// Sub-items recognize only codetable, treecodetable and sql as bind types.
						if ("codetable".equalsIgnoreCase(subBindType)) {
							b1.setBindType("codetable");
							b1.setBindData(subBindData);
						} else if ("treecodetable".equalsIgnoreCase(subBindType)) {
							b1.setBindType("treecodetable");
							b1.setBindData(subBindData);
						} else if ("sql".equalsIgnoreCase(subBindType)) {
							b1.setBindType("sql");
							b1.setBindData(subBindData);
						}
						b1.setRef(subRef);
						b.getItems().add(b1);
						// sub-items replace their parent in the flat view
						bi.flats.put(_code + "." + subCode, b1);
						bi.flats.remove(_code);
					}
				}
			}
		}
		return bi;
	}

	public List<BItem> getItems() {
		return items;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	public OrderedMap<String, BItem> getFlats() {
		return flats;
	}

}
