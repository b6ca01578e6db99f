/*
 * Plain holder for one IMPORT row: three nullable strings and a double oracleId. As a primitive,
 * oracleId defaults to 0.0 and cannot be null, which matches its NOT NULL REAL column. Constructor
 * arguments follow the column order in which ImportDao.readEntity passes them.
 */
package database;

/**
 * Entity mapped to table "IMPORT".
 */
public class Import {

    private String version;
    private String buildDate;
    private double oracleId;
    private String notes;

    public Import() {
    }

    public Import(String version, String buildDate, double oracleId, String notes) {
        this.version = version;
        this.buildDate = buildDate;
        this.oracleId = oracleId;
        this.notes = notes;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public double getOracleId() {
        return oracleId;
    }

    public void setOracleId(double oracleId) {
        this.oracleId = oracleId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

}
