package database;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "USER".
 */
public class User {

    /**
     * Null until the row is inserted; UserDao.updateKeyAfterInsert then sets it from the row ID.
     */
    private Long id;
    /** Not-null value. */
    private String appID;
    private String paymentUserID;
    private String name;
    private String email;
    private boolean active;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null means not loaded yet; getSubscriptionList fills it, and resetSubscriptionList sets it
     * back to null.
     */
    private List<Subscription> subscriptionList;

    public User() {
    }

    public User(Long id, String appID, String paymentUserID, String name, String email, boolean active) {
        this.id = id;
        this.appID = appID;
        this.paymentUserID = paymentUserID;
        this.name = name;
        this.email = email;
        this.active = active;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getAppID() {
        return appID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getPaymentUserID() {
        return paymentUserID;
    }

    public void setPaymentUserID(String paymentUserID) {
        this.paymentUserID = paymentUserID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Subscription> getSubscriptionList() {
        // The query runs outside the lock, so two threads may both query; the first to assign wins
        // and the later result is dropped.
        if (subscriptionList == null) {
            // A User created with new, and not yet inserted or loaded through UserDao, has no
            // session and cannot load its subscriptions.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            List<Subscription> subscriptionListNew = targetDao._queryUser_SubscriptionList(id);
            synchronized (this) {
                if(subscriptionList == null) {
                    subscriptionList = subscriptionListNew;
                }
            }
        }
        return subscriptionList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSubscriptionList() {
        // Synchronized on the same monitor as the assignment in getSubscriptionList, so a reset
        // cannot interleave with it.
        subscriptionList = null;
    }

}
