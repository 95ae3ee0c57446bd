/*
 * Declares an empty public class with no members or behavior.
 */
package valtator.server.admin;

public class ResourceCacheManager {
}
