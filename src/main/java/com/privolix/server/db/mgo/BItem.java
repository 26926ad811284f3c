/*
 * Describes one column of a collection's schema: its code, label, type, nullability, maximum
 * length and nested sub-columns. validate checks one text value against these rules and throws an
 * exception naming the collection and the column. A value is checked first for emptiness, then for
 * length, and then for its number format.
 */
package com.privolix.server.db.mgo;

import com.privolix.enuts.ColumnType;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a collection's schema under configures/database/mgo; items holds its sub-items.
 */
public class BItem {
	private String code;
	private String name;
	private ColumnType type;
	private boolean nullable;
	private int length;
	private String ref;
	private String bindType;
	private String bindData;
	/**
	 * Sub-columns of a nested column, such as city and zip under addr in BItemsTest.
	 */
	private List<BItem> items = new ArrayList<BItem>();

	/**
	 * A null val means the document lacks the field, and nothing is checked.
	 */
	public void validate(String val, String key, String tableName) throws Exception {
		if (val == null) {
			return;
		}
		String field = "集合【" + tableName + "】的字段【" + name + "(" + key + ")】";
		// An empty value passes only when the column is nullable, and it is then not checked for
		// length or type.
		if (val.length() == 0) {
			if (!nullable) {
				throw new Exception(field + "不能为空");
			}
			return;
		}
		// A length of 0 or less means no limit; with a length of 5, "TooLong" (7 characters) is
		// refused.
		if (length > 0 && val.length() > length) {
			throw new Exception(field + "的长度不能超过" + length);
		}
		// Only the numeric types are parsed; STRING, DATE, DATETIME and EXT values pass once the
		// length check passes. For an INT column, "710" passes and "7a" is refused.
		try {
			if (type == ColumnType.LONG) {
				Long.parseLong(val);
			} else if (type == ColumnType.INT) {
				Integer.parseInt(val);
			} else if (type == ColumnType.FLOAT) {
				Float.parseFloat(val);
			}
		} catch (NumberFormatException e) {
			throw new Exception(field + "不是有效的数字：" + val);
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(ColumnType type) {
		this.type = type;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public void setBindData(String bindData) {
		this.bindData = bindData;
	}

	public List<BItem> getItems() {
		return items;
	}
}
