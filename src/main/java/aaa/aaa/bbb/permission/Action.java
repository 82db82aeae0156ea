/*
 * A single-method callback that receives a value, here the permission list that AndPermission
 * reports.
 */
package aaa.aaa.bbb.permission;

public interface Action<T> {
    void onAction(T data);
}
