/*
 * Data types a schema column may declare; BItem checks LONG, INT and FLOAT.
 */
package com.privolix.enuts;

public enum ColumnType {
	STRING, LONG, INT, DATE, FLOAT, DATETIME, EXT
}
