/*
 * Stand-in for the proprietary Nexacro X-API data set. The server only looks the class up by
 * name; its presence switches the Nexacro clean-up on. Compile-only; never in the WAR.
 */
package com.nexacro.xapi.data;

public class DataSet {
}
