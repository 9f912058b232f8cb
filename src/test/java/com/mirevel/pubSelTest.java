/*
 * Checks the lookup components that read code tables, provinces, cities, areas and banks from a
 * database; each answers a row count, indexed fields for each row and a code. Every test gets its
 * own H2 in-memory database built from pubSel.sql and points the components at it through the
 * mirevel.jdbc.url property. The shared context is cleared before each test so no earlier results
 * show through.
 */
package com.mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import mirevel.engine.Run;
import mirevel.engine.context.Etf;

class pubSelTest {
	Statement db;

	/** A new in-memory database a test, made from the schema that ships with pubSel. */
	@BeforeEach
	void database(TestInfo test) throws Exception {
		// Names the database after the test's display name with non-word characters removed, so
		// eachLookUpPutsItsRowsInItsGroup() becomes eachLookUpPutsItsRowsInItsGroup;
		// DB_CLOSE_DELAY=-1 keeps the database alive after connections close, and
		// DATABASE_TO_UPPER=FALSE keeps names as written.
		String url = "jdbc:h2:mem:" + test.getDisplayName().replaceAll("\\W", "")
				+ ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
		System.setProperty("mirevel.jdbc.url", url);
		Connection c = DriverManager.getConnection(url, "sa", "");
		db = c.createStatement();
		db.execute("runscript from 'classpath:pubSel.sql'");
		Etf.CHILDREN.clear();
	}

	@Test
	void eachLookUpPutsItsRowsInItsGroup() throws Exception {
		// Each table also holds a row the lookup must leave out: another dictionary type, a
		// bizType flagged 0, a bank flagged 1 and a city in the other province.
		db.execute("insert into lyxdicenm values ('cardType', '01', 'ID card'), ('other', '09', 'x')");
		db.execute("insert into bizType values ('B1', 'Retail', '1'), ('B2', 'Closed', '0')");
		db.execute("insert into stpprovin values (11, 'North'), (12, 'South')");
		db.execute("insert into stpcitytb values (1101, 'Harbour', 11), (1201, 'Inland', 12)");
		db.execute("insert into stpareatb values (110101, 'Old Town', 1101)");
		db.execute("insert into MERACBANK values ('0102', 'First Bank', '0'), ('0103', 'Gone', '1')");
		assertEquals(0, Run.run("SelCredType"));
		assertEquals(0, Run.run("SelBizType"));
		assertEquals(0, Run.run("SelPro"));
		// PROID=12 picks only Inland, and CITYID=1101 picks only Old Town.
		assertEquals(0, Run.run("SelCity", "PROID=12"));
		assertEquals(0, Run.run("SelArea", "CITYID=1101"));
		assertEquals(0, Run.run("SelMerBank"));
		assertEquals("1", Etf.getChildValue("CredTypeNum"));
		assertEquals("ID card", Etf.getChildValue("CredType[0].cTypNam"));
		assertEquals("1", Etf.getChildValue("BizTypeNum"));
		assertEquals("B1", Etf.getChildValue("BizType[0].bTypNo"));
		assertEquals("2", Etf.getChildValue("ProsNum"));
		assertEquals("1", Etf.getChildValue("citysNum"));
		assertEquals("Inland", Etf.getChildValue("citys[0].name"));
		assertEquals("Old Town", Etf.getChildValue("areas[0].name"));
		assertEquals("1", Etf.getChildValue("MerBnkQryNum"));
		assertEquals("First Bank", Etf.getChildValue("MerBnkQry[0].bnkNam"));
		// cardFlag stays unset when card types are found.
		assertNull(Etf.getChildValue("cardFlag"));
	}

	@Test
	void noRowsAnswers2AndFlagsMissingCardTypes() throws Exception {
		// An empty table answers 2 and sets cardFlag to 1; an unknown province answers 2 with a
		// count of 0.
		assertEquals(2, Run.run("SelCredType"));
		assertEquals("1", Etf.getChildValue("cardFlag"));
		assertEquals(2, Run.run("SelCity", "PROID=99"));
		assertEquals("0", Etf.getChildValue("citysNum"));
	}

	@Test
	void nonNumericIdsAreRefused() throws Exception {
		// Ids that are not numbers are refused with -1.
		assertEquals(-1, Run.run("SelCity", "PROID=1 or 1=1"));
		assertEquals(-1, Run.run("SelArea", "CITYID=x"));
	}

	@Test
	void databaseErrorAnswersMinusOne() throws Exception {
		// With the tables gone the queries fail with -1, and SelCredType still sets cardFlag to 1.
		db.execute("drop table stpprovin");
		db.execute("drop table lyxdicenm");
		assertEquals(-1, Run.run("SelPro"));
		assertEquals(-1, Run.run("SelCredType"));
		assertEquals("1", Etf.getChildValue("cardFlag"));
	}
}
