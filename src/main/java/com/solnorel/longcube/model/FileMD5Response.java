/*
 * Reply that carries a result code, a message and a list of file strings.
 */
package com.solnorel.longcube.model;

import java.util.List;

public class FileMD5Response {

    public int response_code;
    public String response_message;
    public List<String> files;
}
