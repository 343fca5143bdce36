/*
 * Holds a user's name and numeric id as public fields, with no behaviour.
 */
package com.torravio.listview;

public class UserHolder {

    public String UserName;
    public int UserId;

}
