package com.privolix.server.db.mgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privolix.MongoTest;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

import java.util.Arrays;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests MgoBean's paged find, findOne, insert checked against a schema, save, soft delete, updates
 * and typed getters. Each test starts from four people: Ann 30, Bob 40, Cid 50 and Dan 20.
 */
public class MgoBeanTest extends MongoTest {
	private MgoBean bean;
	private MongoCollection<Document> people;
	private String bobId;

	@Before
	public void seed() {
		// Dropped before each test because the database is shared by the whole class.
		mdb.drop();
		people = mdb.getCollection("people");
		people.insertMany(Arrays.asList(new Document("name", "Ann").append("age", 30), new Document("name", "Bob").append("age", 40),
				new Document("name", "Cid").append("age", 50), new Document("name", "Dan").append("age", 20)));
		bobId = people.find(new Document("name", "Bob")).first().getObjectId("_id").toString();
		bean = new MgoBean(action);
	}

	@Test
	public void pagedFindWithLikeIdOrAndNumericSort() throws Exception {
		// $like "AN" is expected to match Ann and Dan regardless of case, and the string _id
		// matches Bob, so three people match.
		String condition = "{\"$or\":[{\"name\":{\"$like\":\"AN\"}},{\"_id\":\"" + bobId + "\"}]}";
		// Sorted by age descending, the matches are Bob 40, Ann 30 and Dan 20; starting at row 1
		// with 2 rows gives Bob and Ann, while the total size stays 3.
		assertEquals(2, bean.find("people", condition, "{\"age\":-1}", 1, 2));
		assertEquals(3, bean.getTotalSize());
		assertEquals("Bob", bean.getStringValue("name", 0));
		assertEquals("Ann", bean.getStringValue("name", 1));
		// Starting at row 3 leaves only Dan, so one row is returned.
		assertEquals(1, bean.find("people", condition, "{\"age\":-1}", 3, 2));
		assertEquals("Dan", bean.getStringValue("name"));
	}

	@Test
	public void findOne() throws Exception {
		// Only Cid is over 45; a query with no match returns 0.
		assertEquals(1, bean.findOne("people", "{\"age\":{\"$gt\":45}}"));
		assertEquals("Cid", bean.getStringValue("name"));
		assertEquals(0, bean.findOne("people", "{\"name\":\"Zed\"}"));
	}

	@Test
	public void insertRefusedBySchemaLeavesCollectionUntouched() {
		try {
			// The sys_session schema refuses an empty name, and insert throws before anything is
			// written, so the count stays 0.
			bean.insert("sys_session", new Document("name", "").append("expire_time", 1L));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("sys_session") && e.getMessage().contains("名称"));
		}
		assertEquals(0, mdb.getCollection("sys_session").countDocuments());
	}

	@Test
	public void insertKeepsGivenObjectId() throws Exception {
		ObjectId id = new ObjectId();
		// An _id the caller supplies is kept, and insert returns it as a hex string.
		assertEquals(id.toString(), bean.insert("sys_session", new Document("_id", id).append("name", "s").append("expire_time", 1L)));
		assertEquals(1, mdb.getCollection("sys_session").countDocuments(new Document("_id", id)));
	}

	@Test
	public void saveUpdatesById() throws Exception {
		// save finds Bob by _id as a string or an ObjectId and updates him in place: still 4
		// documents, with age 41 and group b both set.
		assertEquals(bobId, bean.save("people", new Document("_id", bobId).append("age", 41)));
		assertEquals(bobId, bean.save("people", new Document("_id", new ObjectId(bobId)).append("group", "b")));
		assertEquals(4, people.countDocuments());
		assertEquals(41, people.find(new Document("name", "Bob").append("group", "b")).first().get("age"));
	}

	@Test
	public void deleteOneMarksStY() {
		// deleteOne sets st to "Y" instead of removing the document, so all 4 remain.
		assertEquals(1, bean.deleteOne("people", bobId));
		assertEquals("Y", people.find(new Document("name", "Bob")).first().get("st"));
		assertEquals(4, people.countDocuments());
	}

	@Test
	public void updateMany() {
		// Bob (40) and Cid (50) match $gte 40, so 2 documents are updated.
		assertEquals(2, bean.updateMany("people", new BasicDBObject("group", "old"), new Document("age", new Document("$gte", 40))));
		assertEquals(2, people.countDocuments(new Document("group", "old")));
	}

	@Test
	public void findOneAndUpdateWithoutConditionThrows() {
		try {
			// An empty condition is refused before any update is made, so no age becomes 1.
			bean.findOneAndUpdate("people", new JSONObject(), new Document("$set", new Document("age", 1)));
			fail();
		} catch (Exception e) {
			assertEquals("MongoDB 更新数据必须带条件", e.getMessage());
		}
		assertEquals(0, people.countDocuments(new Document("age", 1)));
	}

	@Test
	public void typedGettersConvert() throws Exception {
		people.insertOne(new Document("name", "Eve").append("n", "12.9").append("f", "1,234.5").append("flag", "Y").append("d", "20240131")
				.append("Addr", new Document("City", "Xi'an")));
		bean.findOne("people", new BasicDBObject("name", "Eve"));
		// "12.9" is truncated to 12 for both the long and the int getter.
		assertEquals(Long.valueOf(12), bean.getLongValue("n"));
		assertEquals(Integer.valueOf(12), bean.getIntegerValue("n"));
		// The grouping comma is accepted: "1,234.5" reads as 1234.5.
		assertEquals(1234.5f, bean.getFloatValue("f"), 0f);
		assertTrue(bean.getBooleanValue("flag"));
		// "20240131" is read as a date.
		assertEquals("2024-01-31", bean.getDateValue("d").toString());
		// Keys match regardless of case and follow dots into sub-documents: addr.city finds
		// Addr.City.
		assertEquals("Xi'an", bean.getStringValue("addr.city"));
		assertEquals("", bean.getStringValue("missing"));
		try {
			// A non-numeric value throws an exception whose message contains "to long".
			bean.getLongValue("name");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("to long"));
		}
	}
}
