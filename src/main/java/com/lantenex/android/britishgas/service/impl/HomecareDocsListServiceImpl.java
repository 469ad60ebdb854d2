/*
 * Fetches an account's homecare service documents and mirrors them into the local HomecareDocs
 * table. getHomecareDocs first stores the account number in a field, then posts the request with a
 * HomecareDocsParser and returns the list the parser built. The parser reads that field to look up
 * the local account id, so the field must be set before sendRequest runs. Each parse deletes all
 * stored documents and this service's records, then inserts one row per document. It also copies
 * the first document's fields onto the returned list as a summary.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.HomecareDocsService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.HomecareDocsListSvc;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomecareDocsListServiceImpl extends BaseServiceImpl implements
		HomecareDocsService {


	/**
	 * Shared between getHomecareDocs and the parser, so an instance tracks only the account of its
	 * latest call.
	 */
	private String accountNumber = "";

	public HomecareDocsListServiceImpl(Application context) {
		super(context);
	}

	private final class HomecareDocsParser extends ResponseHandler {

		/**
		 * Stays null unless the reply contains ServiceDocumentsList.
		 */
		private HomecareDocsListSvc.HomecareDocsList list;

		/***
		 * {@inheritDoc}
		 */
		@Override
		final void parseResponse(InputStream response) throws ServiceException {
			JSONObject json = readJson(response);

			try {

				/**** Delete the stored documents and this service's records for the account *****/
				TableQueryHelper.delete(Cursors.HomecareDocs.uri);
				Service.Name myName = Service.Name.HomecareDocs;
				AccountHelper.deleteServiceRecords(getContext(), myName);
				// Resolves the local account row from the account number that getHomecareDocs
				// stored. Each inserted row is tied to it through account_fk.
				int accountId = AccountHelper.getAccountIdByKey(getContext(),accountNumber);


				if (json.has("ServiceDocumentsList")) {

					list = new HomecareDocsListSvc.HomecareDocsList();

					JSONObject resultObj = json.getJSONObject("ServiceDocumentsList");
					// A missing StatusCode defaults to -1, which is still passed to fromCode.
					int statusCode = getInt(resultObj, "StatusCode", -1);
					String message = "";
					if(resultObj.has("Message")){
						message = getString(resultObj, "Message", "");
					}
					list.setStatus(HomecareDocsListSvc.HomecareDocsListStatus.fromCode(statusCode));
					list.setMessage(message);

					if (resultObj.has("Documents")) {
						JSONArray documents = resultObj.getJSONArray("Documents");
						int numRecords = documents.length();
						for (int i = 0; i < numRecords; i++) {

							ContentValues values = new ContentValues();

							JSONObject documentObj = documents.getJSONObject(i);
							// Only the first document fills the list's summary fields. For
							// example, three documents give three table rows, and the list
							// describes the first one.
							if(i == 0) {
								list.setDocumentId(getString(documentObj, "DocId", ""));
								list.setDocumentDate(getString(documentObj, "Date", ""));
								list.setTitle(getString(documentObj, "DocumentName", ""));
								list.setDocumentType(getString(documentObj, "ContentType", ""));
								list.setCorrespondenceDestination(getString(documentObj, "CorrespondenceDestination",""));
								// The read status is parsed as a boolean for the list but stored
								// as a string in the table row.
								list.setRead(getJsonBoolean(documentObj,"ReadStatus"));
							}
							values.put("account_fk", accountId);
							values.put("docid", getString(documentObj, "DocId", ""));
							values.put("date", getString(documentObj, "Date", ""));
							values.put("document_name", getString(documentObj, "DocumentName", ""));
							values.put("content_type", getString(documentObj, "ContentType", ""));
							values.put("corres_desti", getString(documentObj, "CorrespondenceDestination", ""));
							values.put("read_status",getString(documentObj, "ReadStatus", ""));

							/**** Insert a record to Documents table *****/
							Uri uri = Cursors.HomecareDocs.uri;
							String[] columns = Cursors.HomecareDocs.columns;
							TableQueryHelper.insert(uri, values);

						}
					}
				}
			} catch (JSONException wrapped) {
				// The error is logged and replaced with a generic message. The earlier deletions
				// and any rows already inserted are kept.
				TestLog.error("HomecareDocsListServiceImpl", "JSON Exception",
						wrapped);
				throw new ServiceException(
						"Sorry we are experiencing some technical difficulties, please try again later...");
			}
		}

		public final HomecareDocsListSvc.HomecareDocsList getList() {
			return list;
		}

	}

	@Override
	public final HomecareDocsListSvc.HomecareDocsList getHomecareDocs(String accountNumber, boolean isDemo, String queryType)throws InterruptedException, ServiceException {

		this.accountNumber =accountNumber;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("singleAccountNumber", accountNumber);
		// The boolean is sent as the string "true" or "false".
		if (isDemo)
			params.put("isDemo", "true");
		else
			params.put("isDemo", "false");
		params.put("queryType", queryType);
		params.put("hardwareID", "abc01234567890");
		params.put("pushedID", "abc01234567890");
		params.put("responseType", "JSON");
		params.put("channel", getChannel());
		params.put("iOSVersion", Build.VERSION.RELEASE);
		params.put("deviceName", getChannel());

		// Variables
		URL serviceURL = null;
		try {
			String urlString = buildUrl("/mobile/api/ServiceDocuments");
			serviceURL = new URL(urlString);
		} catch (Exception wrapped) {
			if (BritishGasApplication.isTesting()) {
				wrapped.printStackTrace();
			}
		}

		HomecareDocsParser parser = new HomecareDocsParser();
		// The file name "HomecareDocs.json" takes the slot where the other services pass a message
		// id.
		sendRequest(serviceURL, params, "POST", parser, "HomecareDocs.json", true,false);

		return parser.getList();
	}

}
