/*
 * Opens the app's SQLite file, named like the seed asset FarmApp reads, at schema version 2.
 * onCreate and onUpgrade both delegate to exeSqls, which keeps the schema as indexed batches of
 * statements. It runs every batch from index oldVersion to the end of the array.
 */
package com.drarorel.hebeifarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FarmDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "hebeifarm.pdf";
	private static final int DATABASE_VERSION = 2;

	public FarmDBHelper(Context cxt) {
		super(cxt, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.exeSqls(db, 0, 0);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.exeSqls(db, oldVersion, newVersion);
	}

	private void exeSqls(SQLiteDatabase db, int oldVersion, int newVersion) {
		String tb_book_catalog = "create table [book_catalog]([_id] int,[name] text)";
		String tb_book = "create table [book]([_id] int,[name] text,[cat_id] int)";
		String tb_book_item = "create table [book_item]([_id] int,[book_id] int,[title] text,[content] text)";
		String tb_cls = "create table [cls]([kind] int,[code] int,[name] text,[parent] int,[level] int)";
		// 咨询
		String tb_instruct = "create table [instruct]("
				+ "[_id] int,[member_id] int,[navcodes] text,[navnames] text,"
				+ "[framerids] text,[farmernames] text,[longitude] double,"
				+ "[latitude] double,[address] text,[summary] text,[effect] text,"
				+ "[dt] text,[feedback] text,"
				+ "[remark_check] text)";
		// 信息
		String tb_info = "create table [info]("
				+ "[_id] int,[type] int,[title] text,[content] text,[userid] int,[username] text,"
				+ "[userunit] text,[navname] text,[region] text,[scope] text,[dt] text,"
				+ "[attachments] text)";

		
		String tb_webimage = "create table [webimage]("
				+ "[_id] text,[width] int,[height] int,[size] int64,[dt] int64,"
				+ "[foreign_id] text,[foreign_flag] text)";

		// Index i holds the statements that move the schema from version i to i+1. A fresh install
		// (oldVersion 0) runs both batches: the seven creates, then the rename; an upgrade from 1
		// runs only the rename. A new version needs both an appended batch and a raised
		// DATABASE_VERSION.
		String [][] sqlIncrease = new String[2][];
		sqlIncrease[0] = new String[] {tb_book_catalog, tb_book, tb_book_item, tb_cls, 
						tb_instruct, tb_info, tb_webimage };
		
		// On a fresh install cls is still empty here, so this statement changes no rows.
		String tb_cls_up1 = "update cls set name='种植技术' where name='种植业'";		
		sqlIncrease[1] = new String[] { tb_cls_up1 };
				
		int n = sqlIncrease.length;
		for (int i = oldVersion; i < n; i++) {
			for (int j = 0, k = sqlIncrease[i].length; j < k; j++) {
				db.execSQL(sqlIncrease[i][j]);
			}
		}
	}
}
