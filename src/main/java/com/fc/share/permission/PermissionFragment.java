/*
 * Headless Fragment that runs one runtime-permission request and reports the outcome to a
 * PermissionCallback. request() stores the callback and attaches the fragment. Once the activity
 * exists, onActivityCreated asks the system for the permissions listed in the arguments.
 * onRequestPermissionsResult sorts the results into granted or denied and then detaches the
 * fragment.
 */
package com.fc.share.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 权限申请fragment
 */
public final class PermissionFragment extends Fragment {

    private ArrayList<String> permissions;
    private PermissionCallback callback;
    public static PermissionFragment newInstance(ArrayList<String> permissions) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle argument = new Bundle();
        // Code 110 must equal the constant checked in onRequestPermissionsResult, or the callback
        // is never invoked.
        argument.putInt("request_code", 110);
        argument.putStringArrayList("request_permissions", permissions);
        fragment.setArguments(argument);
        return fragment;
    }
    public void request(Activity activity, PermissionCallback callback) {
        this.callback = callback;
        // The tag is the host activity's class name. commit() is asynchronous, so the request
        // starts only once the fragment reaches onActivityCreated.
        activity.getFragmentManager().beginTransaction().add(this, activity.getClass().getName()).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Permissions are read from the arguments rather than a field, so the list survives
        // fragment recreation.
        permissions = getArguments().getStringArrayList("request_permissions");
        if (permissions == null || permissions.size() == 0)
            return;

        // Below API 23 nothing is requested, so the callback is never invoked and the fragment is
        // never removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), getArguments().getInt("request_code"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A fragment restored after its activity was recreated has lost its callback; it is
        // still removed below.
        if (callback != null && requestCode == 110) {
            if (permissions.length > 0) {
                ArrayList<String> denies = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    // grantResults is parallel to permissions: index i of one describes index i of
                    // the other.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        denies.add(permissions[i]);
                }
                if (denies.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // Only the first denied permission decides the flag. Rationale true means
                        // "denied but can ask again", so denyWithNeverAsk is false.
                        if(shouldShowRequestPermissionRationale(denies.get(0))){
                            callback.onDenied(denies,false);

                        }else{
                            callback.onDenied(denies,true);

                        }
                    }
                } else {
                    callback.onGranted();
                }

            } else {
                // Empty result arrays mean the request was interrupted, so the whole requested
                // list is reported as denied with never-ask.
                callback.onDenied(this.permissions, true);
            }
        }
        // Runs even when the callback was skipped, so the fragment never outlives one request.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
