/*
 * Shows an upload window that lets the user pick a file, then checks it, uploads it and posts a
 * link to it. The attach button opens the system picker. onActivityResult validates the type and
 * then the size, shows a progress dialog and queues a multipart POST. A reply that carries a file
 * name goes to uploadListener, which builds the download link and either sends it as a chat
 * message or passes it to the file link handler. Any failure goes to errorListener. Rejections,
 * failures and closing the window are also reported to the chat as system messages.
 */
package com.ixnotec.chat.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.callback.UploadWindowHost;
import com.ixnotec.chat.R;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.response.BaseResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FileUploadFragment extends Fragment {
    public static final String TAG = FileUploadFragment.class.getSimpleName();
    private Button attachButton;
    /**
     * Package-visible and set in onCreateView. Both listeners write to it, so the view must exist
     * before an upload reply arrives.
     */
    TextView statusView;
    private Button closeButton;

    /**
     * Created on the first upload and reused for later ones; dismissed in onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Created lazily on the first upload, then stopped and cleared in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Turns a parsed upload reply into a download link. The path holds the site id and the encoded
     * file name, and the site and agent group go in as query parameters.
     */
    private UploadResult.UploadCallback uploadListener = new UploadResult.UploadCallback() {
        @Override
        public void onResult(UploadResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }

            // URLEncoder writes a space as "+", which a path would keep literally, so each "+"
            // becomes "%20": "my file.pdf" becomes "my%20file.pdf". The server base comes from a
            // system property, with a default when the property is unset.
            String url = System.getProperty(NuanMessaging.SERVER_SETTING, "https://api.chat-service.example") + "/chatfiles" + "/" + NuanMessaging.getInstance().getSiteId()
                    + "/" + URLEncoder.encode(result.getFileName()).replace("+", "%20") + "?site=" + NuanMessaging.getInstance().getSiteId()
                    + "&agentGroup=" + NuanMessaging.getInstance().getGroupId();

            NuanMessaging messaging = NuanMessaging.getInstance();
            // When a launch request exists, the link is sent as a chat message and the status line
            // shows the outcome. The return then skips the handler branch.
            if (messaging.getLaunchRequest() != null) {
                messaging.sendMessage(url, new ResponseCallback() {
                    @Override
                    public void onResponse(Object o) {
                        statusView.setText(getString(R.string.file_upload_success));
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(BaseResponse response) {
                        statusView.setText(getString(R.string.file_upload_failed));
                    }
                });
                return;
            }
            // Without an engagement the file link goes to the registered handler
            if (messaging.getFileLinkHandler() != null && messaging.getLaunchRequest() == null) {
                messaging.getFileLinkHandler().handleFileLink(url);
                messaging.getFileLinkHandler().finish();
            }
        }
    };

    /**
     * Shared by network failures and by replies that have no file name. It hides the dialog, shows
     * the failure text and reports the failure to the chat.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }

            String message = FileUploadFragment.this.getString(R.string.file_upload_failed);
            statusView.setText(message);
            sendSystemMessage(message);
            Log.i(TAG, "@@@" + error.toString());
        }
    };

    public static FileUploadFragment newInstance() {
        FileUploadFragment fileUploadFragment = new FileUploadFragment();
        fileUploadFragment.setArguments(null);
        return fileUploadFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setRetainInstance(true); }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_file_upload, container, false);

        statusView = (TextView) view.findViewById(R.id.upload_status);
        attachButton = (Button) view.findViewById(R.id.attach_button);
        closeButton = (Button) view.findViewById(R.id.close_button);

        com.appdynamics.eumagent.runtime.c.a(attachButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                } else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                intent.setType("*/*");
                startActivityForResult(intent, 42);
            }
        });

        com.appdynamics.eumagent.runtime.c.a(closeButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dismissing releases the dialog's window. Stopping the queue keeps pending requests from
        // running after the fragment is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * The system message is sent before the window closes. Any host other than FileUploadActivity
     * must implement UploadWindowHost, because it is cast without a check. That host is told of
     * the close, and the back stack is popped.
     */
    public void close() {
        sendSystemMessage("Customer closed file upload window");
        if (getActivity() instanceof FileUploadActivity) {
            getActivity().finish();
        } else {
            ((UploadWindowHost) getActivity()).onUploadWindowClosed();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 is the request code of the file picker started by the attach button
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            if (data != null) {

                final Uri uri = data.getData();
                final FileInfo fileInfo = FileInfo.fromUri(getActivity(), uri);
                // Type is checked before size, so a file that fails both reports only the type
                // problem. A null result from fromUri, or a null name, counts as an unsupported
                // type.
                if(fileInfo == null || fileInfo.getExtension() == null
                        || !FileInfo.FileValidator.isAllowedType(fileInfo.getExtension())) {
                	
                	sendSystemMessage(getString(R.string.file_type_not_supported));
                	Toast.makeText(getActivity(), R.string.file_type_not_supported, Toast.LENGTH_LONG).show();
                	return;
                }else if(!FileInfo.FileValidator.isWithinSizeLimit(fileInfo.getFileSize())) {
                	// The message ends with the configured limit in megabytes, read from the same
                	// resource the size check uses.
                	String message = getString(R.string.file_size_exceeded) + " " + getResources().getInteger(R.integer.max_file_size) + "MB";
                	sendSystemMessage(message);
                	Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                	return;
                }
                else 
                {
                	if (progressDialog == null) {
                		progressDialog = new ProgressDialog(getActivity());
                		progressDialog.setMessage(getResources().getString(R.string.file_uploading));
                	}
                	progressDialog.show();

                	final FragmentActivity activity = getActivity();

                	final UploadResult.UploadCallback uploadListener = this.uploadListener;
                	// The upload endpoint is built from a different base than the download link in
                	// uploadListener.
                	final String url = NuanMessaging.getInstance().getFtUrl() + "/filetransfer/rest/cont/uploadFile";

                	MultipartRequest request = new MultipartRequest(url, new Response.Listener<NetworkResponse>() {
                		@Override
                		public void onResponse(NetworkResponse response) {
                			// The body bytes are decoded with the platform's default charset.
                			UploadResult uploadResult = FileInfo.FileValidator
                				.parseResponse(new String(response.data));
                			// A body that is not the expected JSON gives no file name, and
                			// takes the failure path.
                			if (uploadResult.getFileName() == null) {
                				errorListener.onErrorResponse(new VolleyError(response));
                				return;
                			}
                			uploadListener.onResult(uploadResult);
                		}
                	}, errorListener) {
                		@Override
                		protected Map<String, String> getParams() throws AuthFailureError {
                			Map<String, String> params = new HashMap<>();
                			// The site id goes as a plain form field alongside the file part.
                			params.put("siteId", NuanMessaging.getInstance().getSiteId());
                			return params;
                		}

                		@Override
                		protected Map<String, MultipartRequest.FilePart> getByteData() throws AuthFailureError {
                			// The whole file is read into memory here. On IOException the
                			// stack trace is printed and the request fails through the error
                			// listener.
                			Map<String, MultipartRequest.FilePart> params = new HashMap<>();

                			try {
                				// The part is named "file" and carries the display name from the
                				// provider.
                				params.put("file", new MultipartRequest.FilePart(fileInfo.getFileName(), FileInfo.FileValidator
                					.readBytes(activity, fileInfo.getUri())));
                			} catch (IOException e) {
                				e.printStackTrace();
                				throw new AuthFailureError("Could not read file");
                			}

                			return params;
                		}
                	};
                	// Building the queue on the application context keeps it from holding the
                	// activity. The same queue is reused for later uploads.
                	if (requestQueue == null) {
                		requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
                	}
                	requestQueue.add(request);
                }
            }
        }
    }

	/**
	 * Sends a text into the chat. A failure is only logged, so callers carry on regardless.
	 */
	private void sendSystemMessage(String message) {
        NuanMessaging.getInstance().sendSystemMessage(message, new ErrorCallback() {
            @Override
            public void onError(BaseResponse response) {
                Log.i(TAG, "System message not sent");
            }
        });
	}

}
