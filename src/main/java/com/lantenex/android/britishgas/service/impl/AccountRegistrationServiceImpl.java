/*
 * Sends the account registration steps to a remote service and turns its JSON replies into
 * RegistrationResponse objects. Each public overload fills a form map with client version, channel
 * and OS release fields plus its own step fields, builds a Step1, Step2 or Step3 URL with
 * buildUrl, and hands the form and a new step handler to the inherited sendRequest as a POST. The
 * handler's parseResponse reads the body with readJson and stores the result of a static step
 * parser, which the method returns once sendRequest comes back. Every parser demands a top-level
 * "Registration" object and otherwise throws a ServiceException with one fixed user message.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.AccountRegistrationService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.AccountType;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.RegisteredAccount;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.RegistrationResponse;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.RegistrationStatus;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account Registration
 * 
 */
public class AccountRegistrationServiceImpl extends BaseServiceImpl implements AccountRegistrationService {
  /**
   * Passes the Application to BaseServiceImpl, which supplies the helpers used here:
   * getClientVersion, getChannel, buildUrl, sendRequest, readJson, getInt and getString.
   */
  public AccountRegistrationServiceImpl(Application app) {
    super(app);
  }

  /**
   * Step one sends only the email address with the common fields and parses the reply with
   * parseStepOneResponse.
   */
  @Override
  public final RegistrationResponse registerAccount(String email, String tag) throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP ONE CALLED");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "1";
    // Build.VERSION.RELEASE is the Android OS release string; it is sent under the form key
    // iOSVersion, the name the Registration endpoints receive.
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("emailAddress", email);
    form.put("step", stepNumber);

    // If building the URL throws, the exception is only printed in testing builds and url stays
    // null, and that null is what reaches sendRequest; every overload below repeats this pattern.
    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step1"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    // A new handler per call keeps each parsed response apart, so concurrent calls on one service
    // instance do not share parser state.
    StepOneHandler stepOneHandler = new StepOneHandler();
    sendRequest(url, form, "POST", stepOneHandler, tag, false, false);
    // Returns whatever the handler stored; this is null if sendRequest returned without calling
    // parseResponse.
    return stepOneHandler.getResponse();
  }

  /**
   * Step two lookup by account number: sends title, names and accountNumber to Step2 and parses
   * with parseStepTwoResponse.
   */
  @Override
  public final RegistrationResponse registerAccount(String title, String first, String last, String accountNumber, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP TWO CALLED - with customer number ");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "2";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("title", title);
    form.put("firstName", first);
    form.put("surName", last);
    form.put("accountNumber", accountNumber);
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step2"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepTwoHandler stepTwoHandler = new StepTwoHandler();
    sendRequest(url, form, "POST", stepTwoHandler, tag, false, false);
    return stepTwoHandler.getResponse();
  }

  /**
   * Step two lookup without an account number, using post code and email; unlike the other Step2
   * overloads, this form carries no "step" entry.
   */
  @Override
  public final RegistrationResponse registerAccount(String title, String first, String last, String postCode, String email, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP TWO CALLED - without customer number - post code ");
    Map<String, String> form = new HashMap<String, String>();
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("title", title);
    form.put("firstName", first);
    form.put("surName", last);
    form.put("postCode", postCode);
    form.put("emailAddress", email);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step2"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepTwoHandler stepTwoHandler = new StepTwoHandler();
    sendRequest(url, form, "POST", stepTwoHandler, tag, false, false);
    return stepTwoHandler.getResponse();
  }

  /**
   * Step two lookup on the temporary code route: besides the personal details it sets
   * temporaryCodeSelected to "true" and sends tempCode under the key ucrn.
   */
  @Override
  public final RegistrationResponse registerAccount(String title, String first, String last, String email, String password, String tempCode, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP TWO FIND ACCOUNTS 1 CALLED");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "2";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("title", title);
    form.put("firstName", first);
    form.put("surName", last);
    form.put("emailAddress", email);
    form.put("postCode", password);
    form.put("temporaryCodeSelected", "true");
    form.put("ucrn", tempCode);
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step2"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepTwoHandler stepTwoHandler = new StepTwoHandler();
    sendRequest(url, form, "POST", stepTwoHandler, tag, false, false);
    return stepTwoHandler.getResponse();
  }

  /**
   * Step two lookup by post code plus one extra reference number, whose form key depends on the
   * sales flag.
   */
  @Override
  public final RegistrationResponse registerAccount(String title, String first, String last, String postCode, String accountNumber, boolean sales, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP TWO FIND ACCOUNTS 2 CALLED");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "2";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("title", title);
    form.put("firstName", first);
    form.put("surName", last);
    form.put("postCode", postCode);
    // Only one of the two keys is ever sent: with sales true the number goes under
    // bankAccountNumber, with sales false under salesOrderNumber.
    if (sales) {
      form.put("bankAccountNumber", accountNumber);
    }
    else {
      form.put("salesOrderNumber", accountNumber);
    }
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step2"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepTwoHandler stepTwoHandler = new StepTwoHandler();
    sendRequest(url, form, "POST", stepTwoHandler, tag, false, false);
    return stepTwoHandler.getResponse();
  }

  /**
   * Step two check of a temporary code: only postCode, temporaryCode and emailAddress are added to
   * the common fields, with no name fields.
   */
  @Override
  public final RegistrationResponse registerAccount(String postCode, String tempCode, String email, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP TWO FIND ACCOUNTS 2 CALLED");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "2";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("postCode", postCode);
    form.put("temporaryCode", tempCode);
    form.put("emailAddress", email);
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step2"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepTwoHandler stepTwoHandler = new StepTwoHandler();
    sendRequest(url, form, "POST", stepTwoHandler, tag, false, false);
    return stepTwoHandler.getResponse();
  }

  /**
   * Step three completion for a personal account: sends names, email, password and the ucrn, plus
   * convertServiceToFlag from the paperless choice.
   */
  @Override
  public final RegistrationResponse registerAccount(String title, String first, String last, String email, String password, String userAccountNumber, boolean paperless, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP THREE CALLED - NORMAL WITH HOME CARE PAPERLESS WHETHER AGREE OR NOT");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "3";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("title", title);
    form.put("firstName", first);
    form.put("surName", last);
    form.put("emailAddress", email);
    form.put("password", password);
    form.put("ucrn", userAccountNumber);
    // convertServiceToFlag is always present, as the text "true" or "false", so the server
    // receives an explicit answer either way.
    if (paperless) {
      form.put("convertServiceToFlag", "true");
    }
    else {
      form.put("convertServiceToFlag", "false");
    }
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step3"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepThreeHandler stepThreeHandler = new StepThreeHandler();
    sendRequest(url, form, "POST", stepThreeHandler, tag, false, false);
    return stepThreeHandler.getResponse();
  }

  /**
   * Step three completion for a business account: the same form as the personal step three
   * overload, but without convertServiceToFlag.
   */
  @Override
  public final RegistrationResponse registerBusinessAccount(String title, String first, String last, String email, String password, String userAccountNumber, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP THREE CALLED - NORMAL");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "3";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("title", title);
    form.put("firstName", first);
    form.put("surName", last);
    form.put("emailAddress", email);
    form.put("password", password);
    form.put("ucrn", userAccountNumber);
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step3"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepThreeHandler stepThreeHandler = new StepThreeHandler();
    sendRequest(url, form, "POST", stepThreeHandler, tag, false, false);
    return stepThreeHandler.getResponse();
  }

  /**
   * Step three completion on the temporary code route: tempCode is sent as tempCodeValidate
   * together with post code, email and password, and no name fields.
   */
  @Override
  public final RegistrationResponse registerAccountWithTemporaryCode(String postCode, String email, String password, String tempCode, String tag)
      throws InterruptedException, ServiceException {
    TestLog.debug("AccountRegistrationServiceImpl", "STEP THREE CALLED - TEMPORARY CODE");
    Map<String, String> form = new HashMap<String, String>();
    final String stepNumber = "3";
    final String iOSVersion = Build.VERSION.RELEASE;
    form.put("clientVersion", getClientVersion());
    form.put("channel", getChannel());
    form.put("deviceVersion", getClientVersion());
    form.put("iOSVersion", iOSVersion);
    form.put("postCode", postCode);
    form.put("emailAddress", email);
    form.put("password", password);
    form.put("tempCodeValidate", tempCode);
    form.put("step", stepNumber);

    URL url = null;
    try {
      url = new URL(buildUrl("/mobile/iphone/Registration/Step3"));
    }
    catch (Exception e) {
      if (BritishGasApplication.isTesting()) e.printStackTrace();
    }
    StepThreeHandler stepThreeHandler = new StepThreeHandler();
    sendRequest(url, form, "POST", stepThreeHandler, tag, false, false);
    return stepThreeHandler.getResponse();
  }

  /**
   * Holds the parsed step one reply between sendRequest calling parseResponse and registerAccount
   * calling getResponse; the field stays null until parsing succeeds.
   */
  private final class StepOneHandler extends ResponseHandler {
    private RegistrationResponse response;

    @Override
    public final void parseResponse(InputStream in) throws ServiceException {
      // A ServiceException from readJson or from the parser propagates out of parseResponse,
      // leaving response unset.
      JSONObject json = readJson(in);
      response = parseStepOneResponse(json);
    }

    public final RegistrationResponse getResponse() {
      return response;
    }
  }

  /**
   * Maps the step one reply onto a RegistrationResponse: StatusCode becomes the status, the
   * Message field is stored as the ucrn, ErrorText as the message and the Ucrn field as the
   * temporary code.
   */
  private static RegistrationResponse parseStepOneResponse(JSONObject json) throws ServiceException {
    RegistrationResponse response = new RegistrationResponse();
    // The has check covers a missing root, but getJSONObject can still throw when "Registration"
    // is present and not an object, which the following catch turns into the same
    // ServiceException.
    if (!json.has("Registration")) {
      TestLog.error("AccountRegistrationServiceImpl", "Missing JSON Root: expected Registration");
      throw new ServiceException("Sorry couldn't complete registration at this time. Please try again later.");
    }
    JSONObject registrationJson;
    try {
      registrationJson = json.getJSONObject("Registration");
    }
    catch (JSONException e) {
      throw new ServiceException("Sorry couldn't complete registration at this time. Please try again later.");
    }
    // -1 is the fallback handed to getInt for a missing StatusCode, and
    // RegistrationStatus.fromCode decides which status that code maps to.
    RegistrationStatus status = RegistrationStatus.fromCode(getInt(registrationJson, "StatusCode", -1));
    response.setStatus(status);

    response.setUcrn(getString(registrationJson, "Message", ""));
    response.setMessage(getString(registrationJson, "ErrorText", ""));
    // The account count is a fixed step marker here: 1 for step one, against 2 and 3 set by the
    // other two parsers, not a count of accounts.
    response.setAccountCount(1);
    response.setTemporaryCode(getString(registrationJson, "Ucrn", ""));
    return response;
  }

  /**
   * Same role as StepOneHandler, but stores the result of parseStepTwoResponse.
   */
  private final class StepTwoHandler extends ResponseHandler {
    private RegistrationResponse response;

    @Override
    public final void parseResponse(InputStream in) throws ServiceException {
      JSONObject json = readJson(in);
      response = parseStepTwoResponse(json);
    }

    public final RegistrationResponse getResponse() {
      return response;
    }
  }

  /**
   * Process response from Account Registration step 2
   * 
   * @param json
   *          - JSON response from service call
   * @return - RegistrationResponse
   * @throws ServiceException
   */
  private static RegistrationResponse parseStepTwoResponse(JSONObject json) throws ServiceException {
    // Every JSON access after the root check sits inside one try, so any JSONException, including
    // a malformed account entry, ends as the same generic ServiceException.
    RegistrationResponse response = new RegistrationResponse();
    if (!json.has("Registration")) {
      TestLog.error("AccountRegistrationServiceImpl", "Missing JSON Root: expected Registration");
      throw new ServiceException("Sorry couldn't complete registration at this time. Please try again later.");
    }
    try {
      JSONObject registrationJson = json.getJSONObject("Registration");
      RegistrationStatus status = RegistrationStatus.fromCode(getInt(registrationJson, "StatusCode", -1));
      response.setStatus(status);
      // ExistingEmailAddress is kept as the reference, and as in step one, Message becomes the
      // ucrn, ErrorText the message and Ucrn the temporary code.
      response.setReference(getString(registrationJson, "ExistingEmailAddress", ""));
      response.setUcrn(getString(registrationJson, "Message", ""));
      response.setMessage(getString(registrationJson, "ErrorText", ""));
      response.setAccountCount(2);
      response.setTemporaryCode(getString(registrationJson, "Ucrn", ""));
      if (registrationJson.has("CrmMaster")) {
        response.setEmail(getString(registrationJson, "CrmMaster", ""));
      }
      // When ContractOwner is present it replaces the ErrorText value set just above as the
      // message, so ContractOwner wins if both are sent.
      if (registrationJson.has("ContractOwner")) {
        response.setMessage(getString(registrationJson, "ContractOwner", ""));
      }
      // Parse Accounts
      if (registrationJson.has("CustomerAccountDetails")) {
        // getJSONArray throws if the field is not an array, which lands in the catch below.
        JSONArray accountArray = registrationJson.getJSONArray("CustomerAccountDetails");
        int count = accountArray.length();
        RegisteredAccount[] accounts = new RegisteredAccount[count];
        // Builds one RegisteredAccount per array element in the same order; for example, an array
        // of two entries fills accounts[0] and accounts[1].
        for (int index = 0; index < count; index++) {
          JSONObject accountJson = accountArray.getJSONObject(index);
          accounts[index] = new RegisteredAccount();
          // The accountNumber field goes into the account name and the Address field into the
          // account number, in that crossed order.
          accounts[index].setAccountName(getString(accountJson, "accountNumber", ""));
          accounts[index].setAccountNumber(getString(accountJson, "Address", ""));
          // null is the default passed when accountType is missing, and AccountType.fromString
          // decides what that becomes.
          AccountType type = AccountType.fromString(getString(accountJson, "accountType", null));
          // The type is stored as the enum ordinal, so reordering the AccountType constants
          // changes the integers kept in existing RegisteredAccount objects.
          accounts[index].setType(type.ordinal());
        }
        response.setAccounts(accounts);
      }
    }
    catch (JSONException exception) {
      // The cause is kept only in the debug log; the caller sees just the fixed user message.
      TestLog.debug("AccountRegistrationServiceImpl", "Json Exception", exception);
      throw new ServiceException("Sorry couldn't complete registration at this time. Please try again later.");
    }
    return response;
  }

  /**
   * Same role as the other handlers, but stores the result of parseStepThreeResponse.
   */
  private final class StepThreeHandler extends ResponseHandler {
    private RegistrationResponse response;

    @Override
    public final void parseResponse(InputStream in) throws ServiceException {
      JSONObject json = readJson(in);
      response = parseStepThreeResponse(json);
    }

    public final RegistrationResponse getResponse() {
      return response;
    }
  }

  /**
   * The step three reply carries less: only status, ucrn from Message and message from ErrorText
   * are read, with no temporary code, reference or accounts.
   */
  private static RegistrationResponse parseStepThreeResponse(JSONObject json) throws ServiceException {
    RegistrationResponse response = new RegistrationResponse();
    if (!json.has("Registration")) {
      TestLog.error("AccountRegistrationServiceImpl", "Missing JSON Root: expected Registration");
      throw new ServiceException("Sorry couldn't complete registration at this time. Please try again later.");
    }
    JSONObject registrationJson;
    try {
      registrationJson = json.getJSONObject("Registration");
    }
    catch (JSONException e) {
      TestLog.debug("AccountRegistrationServiceImpl", "Json Exception", e);
      throw new ServiceException("Sorry couldn't complete registration at this time. Please try again later.");
    }
    RegistrationStatus status = RegistrationStatus.fromCode(getInt(registrationJson, "StatusCode", -1));
    response.setStatus(status);
    response.setUcrn(getString(registrationJson, "Message", ""));
    response.setMessage(getString(registrationJson, "ErrorText", ""));
    // The fixed value 3 marks a step three result, like 1 and 2 in the other parsers.
    response.setAccountCount(3);
    return response;
  }
}
