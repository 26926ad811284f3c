/*
 * Writes a schema file named Items-test_items.xml, which BItems.initialize("test_items") finds by
 * its "-code.xml" ending and names Items after its label. The tests check the flattened columns,
 * the documents built from a map and validation of nested values. The file is deleted after the
 * class.
 */
package com.privolix.server.db.mgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BItemsTest {
	/**
	 * Relative to the working directory, like NettyUtils.getRootContent.
	 */
	private static final File SCHEMA = new File("configures/database/mgo/Items-test_items.xml");

	@BeforeClass
	public static void writeSchema() throws Exception {
		// title may not be empty and holds at most 5 characters; addr nests city, which may not be
		// empty, and zip, an int that may be empty.
		Files.writeString(SCHEMA.toPath(), "<table><column code=\"title\" name=\"标题\" nullable=\"false\" length=\"5\"/>"
				+ "<column code=\"addr\" name=\"地址\"><column code=\"city\" name=\"城市\" nullable=\"false\"/>"
				+ "<column code=\"zip\" name=\"邮编\" type=\"int\" nullable=\"true\"/></column></table>");
	}

	@AfterClass
	public static void removeSchema() {
		SCHEMA.delete();
	}

	@Test
	public void readsSchemaWithSubItems() throws Exception {
		BItems items = BItems.initialize("test_items");
		assertEquals("Items", items.getName());
		// Expects _id first, then sub-columns flattened into dotted keys.
		assertEquals("[_id, title, addr.city, addr.zip]", new ArrayList<String>(items.getFlats().keySet()).toString());
		Document doc = items.toDocument(Map.of("title", "T", "addr.city", "X"));
		assertEquals("T", doc.get("title"));
		// A sub-column missing from the map is filled with "".
		assertEquals(new BasicDBObject("city", "X").append("zip", ""), doc.get("addr"));
	}

	@Test
	public void validateRefusesEmptyTooLongAndNonNumericValues() throws Exception {
		BItems items = BItems.initialize("test_items");
		items.validate(new Document("title", "T").append("addr", new Document("city", "X").append("zip", "710")));
		// addr is absent here, and BItem.validate skips null values, so this passes.
		items.validate(new Document("title", "T"));
		// An empty city is refused because city is not nullable.
		refused(items, new Document("title", "T").append("addr", new Document("city", "")), "城市");
		refused(items, new Document("title", "TooLong"), "标题");
		// "7a" is not an int, so zip is refused.
		refused(items, new Document("title", "T").append("addr", new Document("city", "X").append("zip", "7a")), "邮编");
	}

	private void refused(BItems items, Document doc, String name) {
		try {
			items.validate(doc);
			fail(doc.toJson());
		} catch (Exception e) {
			// The message must name both the collection label and the column label.
			assertEquals(true, e.getMessage().contains("Items") && e.getMessage().contains(name));
		}
	}
}
