/*
 * A single-method callback that carries one value of type T back to the caller.
 */
package aaa.aaa.bbb;

public interface OnCallback<T> {
    void onCall(T data);
}
