/*
 * Base class for fragments that need storage and camera permissions before running an action named
 * by a string that is passed through to the subclass. checkWritePermissions records the action and
 * which permissions matter in fields, checks storage before camera, and returns 0 when every
 * wanted permission is held, -1 when a system request was made, or -2 when a rationale dialog is
 * shown. The answer arrives in onRequestPermissionsResult, which reads those fields to chain the
 * camera check and then calls writeGranted or photoGranted. On 0 no callback follows, so the
 * caller runs the action itself.
 */
package com.evmevia.rollin.fragments.session;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.evmevia.rollin.R;

public abstract class UploadFragment extends Fragment {

    /**
     * The two request codes only need to differ so onRequestPermissionsResult can route each
     * answer.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 4543;
    private static final int PERMISSIONS_REQUEST_CAMERA = 4545;

    /**
     * Kept across the asynchronous request so the dialog and the result callback reuse the
     * arguments of the last check.
     */
    private String nextAction = "";
    private boolean write;
    private boolean photo;

    protected abstract void writeGranted(String nextAction);

    protected abstract void photoGranted(String nextAction);

    /**
     * Checks both storage and camera.
     */
    protected int checkWritePermissions(String nextAction, boolean skipRequest) {
        return checkWritePermissions(nextAction, skipRequest, true, true);
    }

    /**
     * Example: write and photo true, storage missing, no rationale: storage is requested and -1
     * returned; once granted, the camera alone is checked. skipRequest true skips the rationale
     * dialog and requests directly.
     */
    protected int checkWritePermissions(final String nextAction, boolean skipRequest, boolean write, boolean photo) {
        this.nextAction = nextAction;
        this.write = write;
        this.photo = photo;

        if (write && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Accepting the rationale dialog calls this method again with skipRequest true, which
            // then reaches requestPermissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) && !skipRequest) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.write_storage_title)
                        .setMessage(R.string.write_storage_desc)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                checkWritePermissions(UploadFragment.this.nextAction, true, UploadFragment.this.write, UploadFragment.this.photo);
                            }
                        })
                        .show();
                return -2;
            }
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return -1;
        } else {
            // The camera is checked only when storage is held or not wanted, so each call asks for
            // at most one permission.
            if (photo && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) && !skipRequest) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.camera_title)
                            .setMessage(R.string.camera_desc)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    checkWritePermissions(UploadFragment.this.nextAction, true, UploadFragment.this.write, UploadFragment.this.photo);
                                }
                            })
                            .show();
                    return -2;
                }
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                return -1;
            }
        }
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage is granted, so camera is checked alone. write is false so storage is
                    // not checked again. A camera already held runs the photo action at once.
                    if (photo) {
                        if (checkWritePermissions(nextAction, false, false, true) == 0) {
                            photoGranted(nextAction);
                        }
                    } else {
                        writeGranted(nextAction);
                    }
                } else {
                    // After a denial the check runs again with skipRequest false only when a
                    // rationale can be shown, so the user decides whether to be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Runs again with skipRequest false, so the rationale dialog is shown
                        // before asking once more.
                        checkWritePermissions(nextAction, false, write, photo);
                    }
                }
                return;
            // Falls through to the shared check below, which runs the photo action on a grant; a
            // denied camera request does nothing.
            case PERMISSIONS_REQUEST_CAMERA:
                break;
            // Answers to other request codes are ignored.
            default:
                return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            photoGranted(nextAction);
        }
    }
}
