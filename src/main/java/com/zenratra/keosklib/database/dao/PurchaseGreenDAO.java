/*
 * Records in-app purchases per user and magazine (price, quantity, currency, transaction ID,
 * registered flag) in the greenDAO Purchase table. Rows are read per user, per user and magazine,
 * or as every unregistered purchase. They are updated as whole entities and deleted by user and
 * registered flag.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;

import database.Purchase;
import database.PurchaseDao;

import java.util.List;

public class PurchaseGreenDAO implements PurchaseInterface {

	private final PurchaseDao mPurchaseDao;
	/**
	 * Holds the purchase built by the latest insert.
	 */
	private Purchase mPurchase;
	
	public PurchaseGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mPurchaseDao = databaseHelper.getConnectionGreenDao(context).getPurchaseDao();
	}
	
	@Override
	public long insert(String magID, double price, int quantity, boolean isRegistered, String currency, String transactionID, long userID, String swype) {
		// Null id lets the database assign the key; insert returns it.
		mPurchase = new Purchase(null, magID, price, quantity, isRegistered, currency, transactionID, userID, swype);
		return mPurchaseDao.insert(mPurchase);
	}

	@Override
	public Purchase select(long userId, String magId) {
		// Several rows may match; only the first is returned, or null when none.
		List<Purchase> purchases = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(userId), PurchaseDao.Properties.MagID.eq(magId)).list();
		
		if (purchases != null && !purchases.isEmpty()) {
			return purchases.get(0);
		}
		else {
			return null;
		}
	}

	@Override
	public List<Purchase> selectAll(long userId) {
		List<Purchase> purchases = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(userId)).list();
		return purchases;
	}

	@Override
	public void update(Purchase purchase) {
		// The given entity must carry its key, since greenDAO updates by primary key.
		mPurchaseDao.update(purchase);
	}

	@Override
	public void delete(long userId, boolean isRegistered) {
		// Loads all of the user's purchases and deletes one by one those whose registered flag
		// equals isRegistered. With isRegistered false, only that user's unregistered purchases
		// go.
		List<Purchase> purchases = selectAll(userId);
		
		for (Purchase p : purchases) {
			if (p.getRegistered() == isRegistered) {
				mPurchaseDao.delete(p);
			}
		}
	}

	@Override
	public List<Purchase> selectUnregisteredPurchases() {
		// Not limited to one user: returns unregistered purchases of all users.
		List<Purchase> purchases = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.Registered.eq(false)).list();
		return purchases;
	}
}
