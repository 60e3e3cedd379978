/*
 * Reply that lists Computer records along with a result code and a message.
 */
package com.solnorel.longcube.model;

import com.solnorel.longcube.model.ormlite.Computer;

import java.util.List;

public class GCLResponse {
    public int response_code;
    public String response_message;
    public List<Computer> computer;
}
