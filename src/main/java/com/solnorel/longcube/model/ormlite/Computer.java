/*
 * ORMLite entity for the computer table. It holds a machine's name, status, last active time,
 * access token and network address. The id column is generated on insert, but
 * allowGeneratedIdInsert lets a row keep an id set through the constructor. host() joins the
 * private protocol, ip and port into a base address string.
 */
package com.solnorel.longcube.model.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "computer")
public class Computer {

    /**
     * These private column names feed only the annotations in this class.
     */
    private static final String Field_active_time = "active_time";
    private static final String Field_status = "status";
    private static final String Field_name = "name";
    private static final String Field_access_token = "access_token";
    private static final String Field_protocol = "protocol";
    private static final String Field_ip = "ip";
    private static final String Field_port = "port";
    private static final String Field_id = "id";

    @DatabaseField(columnName = Field_name)
    public String name;

    @DatabaseField(columnName = Field_status)
    public String status;

    @DatabaseField(columnName = Field_active_time)
    public long active_time;

    @DatabaseField(columnName = Field_access_token)
    public String access_token;

    /**
     * An id of 0 lets the database assign one. A nonzero id, such as one set by the full
     * constructor, is inserted as given.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;

    @DatabaseField(columnName = Field_ip)
    private String ip;

    @DatabaseField(columnName = Field_port)
    private int port;

    @DatabaseField(columnName = Field_protocol)
    private String protocol;

    public Computer() {
    }

    public Computer(int id, String name, String status, String access_token, long active_time, String ip, int port, String protocol) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.access_token = access_token;
        this.active_time = active_time;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
    }

    public String host() {
        return protocol + "://" + ip + ":" + port;
    }

}
