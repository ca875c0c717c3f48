/*
 * Stores offers and recharge transactions in a local SQLite database with two text-only tables,
 * Fund and Trans. Each add method opens the writable database, inserts one row and closes it. The
 * getAll methods read every row into plain objects in reverse cursor order. Reads depend on column
 * positions, so the CREATE statements and the getString indices must stay in the same order.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class Callback extends SQLiteOpenHelper {
	
	private static final int _DATABASE_VERSION = 1;
	private static final String _DATABASE_NAME = "FreeFund";
	/**
	 * The column order here sets the indices 0 to 6 used in getAllElements. Every value is stored
	 * as TEXT, including numeric ones such as Payout.
	 */
	private static final String _TABLE_ELEMENT = "CREATE TABLE "
			+"Fund"+"("
			+"Name"+" TEXT,"
			+"Redirect"+" TEXT,"
			+"Description"+" TEXT,"
			+"Payout"+" TEXT,"
			+"Allow"+" TEXT,"
			+"Icon"+" TEXT,"
			+"Has"+" TEXT)";
	
	private static final String _TABLE_TRANS = "CREATE TABLE "
			+"Trans"+"("
			+"Operator"+" TEXT,"
			+"Number"+" TEXT,"
			+"Amount"+" TEXT,"
			+"Status"+" TEXT)";

	/**
	 * SQLiteOpenHelper runs onCreate on first open and onUpgrade when _DATABASE_VERSION goes up.
	 */
	public Callback(Context context) {
		super(context, _DATABASE_NAME, null, _DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_TABLE_ELEMENT);
		db.execSQL(_TABLE_TRANS);
	}

	/**
	 * An upgrade drops both tables and recreates them, so all stored offers and transactions are
	 * lost when the version number is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+"Fund");
		db.execSQL("DROP TABLE IF EXISTS "+"Trans");
		onCreate(db);
	}
	
	/**
	 * Each field is copied unchanged, and a null field is stored as SQL NULL. Nothing prevents
	 * duplicate rows, so adding the same offer twice stores it twice.
	 */
	public void addElement(ElementOptions appContent){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("Name", appContent.name);
		contentValues.put("Redirect", appContent.red_url);
		contentValues.put("Description", appContent.des);
		contentValues.put("Payout", appContent.payout);
		contentValues.put("Allow", appContent.allow);
		contentValues.put("Icon", appContent.ic_url);
		contentValues.put("Has", appContent.hasoffer);
		db.insert("Fund", null, contentValues);
		db.close();
	}
	
	public void addTransaction(TransactionItem trans){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("Operator", trans.operator);
		contentValues.put("Number", trans.number);
		contentValues.put("Amount", trans.amount);
		contentValues.put("Status", trans.status);
		db.insert("Trans", null, contentValues);
		db.close(); 
	}
	
	/**
	 * Builds the list by starting at the cursor's last row and stepping back with moveToPrevious,
	 * so the rows come out in reverse of the query's order. Any exception is swallowed, which
	 * returns an empty or partly filled list.
	 */
	public ArrayList<TransactionItem> getAllTransactions () {
		ArrayList<TransactionItem> transList = new ArrayList<>();
		try{
			String selectQuery = "SELECT  * FROM "+"Trans";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);
			// moveToLast returns false on an empty table, so the loop is skipped and an empty list
			// is returned.
			if (cursor.moveToLast()) {
				
				do {
					TransactionItem transItem = new TransactionItem();
					// Indices 0 to 3 follow the column order in _TABLE_TRANS: Operator, Number,
					// Amount, Status.
					transItem.operator = cursor.getString(0);
					transItem.number = cursor.getString(1);
					transItem.amount = cursor.getString(2);
					transItem.status = cursor.getString(3);
					transList.add(transItem);
				} while (cursor.moveToPrevious());
			}
			cursor.close();
			
		}
		catch (Exception e) {}
		return transList;
	}
	
	/**
	 * Reads offers the same way as getAllTransactions: from the last row back to the first, and an
	 * error yields an empty or partial list.
	 */
	public ArrayList<ElementOptions> getAllElements(){
		ArrayList<ElementOptions> offerList = new ArrayList<ElementOptions>();
		try{
		String selectQuery = "SELECT  * FROM "+"Fund";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToLast()) {
			do {
				ElementOptions appContent = new ElementOptions();
				// Indices 0 to 6 follow the column order in _TABLE_ELEMENT.
				appContent.name = cursor.getString(0);
				appContent.red_url = cursor.getString(1);
				appContent.des = cursor.getString(2);
				appContent.payout = cursor.getString(3);
				appContent.allow = cursor.getString(4);
				appContent.ic_url = cursor.getString(5);
				appContent.hasoffer = cursor.getString(6);
				offerList.add(appContent);
		 	} while (cursor.moveToPrevious());
		}
		cursor.close();
		} catch (Exception e){}
		return offerList;
	}
	
	/**
	 * Deletes every offer row but keeps the table, so later inserts work without recreating it.
	 */
	public void clear(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM "+"Fund");
		db.close();
	}

	/**
	 * Same as clear, but for the Trans table.
	 */
	public void clearTransaction(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM "+"Trans");
		db.close();
	}
	
}
