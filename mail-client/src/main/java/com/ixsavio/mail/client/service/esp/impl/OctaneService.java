/*
 * Sends transactional email through the Octane ESP over HTTP, using one shared instance that keeps
 * per-sender credentials in the inherited accountMap and refreshes them whenever the OCT_CONFIG
 * property changes. sendEmail builds an XML request with createRequestXML, posts it as a single
 * xmlData form parameter, and reads Success, RequestID, ErrorCode and Message from the XML reply.
 * A failure reply goes to processFailureResponse, which picks by error code whether to fall back
 * to another ESP, disable Octane and start monitoring before falling back, or throw
 * SendEmailException. Codes it does not list are looked up in the Octane configuration by
 * handleUnknownErrorCodes. Fallback needs handleExceptions to be true, except for a sender that is
 * not initialized, which always falls back.
 */
package com.ixsavio.mail.client.service.esp.impl;

import com.ixsavio.mail.base.config.PropertyListenerManager;
import com.ixsavio.mail.base.transport.http.HttpSender;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.utils.Base64;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.base.utils.XMLParser;
import com.ixsavio.mail.client.config.MailClientConfigParam;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.model.EmailResponse;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;
import com.ixsavio.mail.config.client.v2.model.AccountCredentials;
import com.ixsavio.mail.config.client.v2.model.OctaneConfigSRO;
import com.ixsavio.mail.config.client.v2.model.SenderId;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OctaneService extends AbstractESPService{

	private static final Logger LOG = LoggerFactory.getLogger(OctaneService.class);
	
	/**
	 * Created eagerly when the class loads, so the constructor and its listener registration run
	 * once, before getInstance can return anything.
	 */
	private static OctaneService _instance = new OctaneService();
	
	// HTTP sender to send the email through Octane
	private HttpSender httpSender = null;
	
	private OctaneService(){
		// Every post in sendEmail goes through this one sender, which is built with the name
		// "octaneSystem".
		httpSender = new HttpSender("octaneSystem");
		// Subscribe to Octane configuration changes
		MailClientConfigurationManager.getInstance().registerPropertyChangeListener(MailClientConfigParam.OCT_CONFIG, new PropertyListenerManager.PropertyChangeListener() {
			
			@Override
			public void updateProperty() {
				// The constructor does not call updateConfiguration itself, so credentials change
				// here only after a change notice for OCT_CONFIG.
				OctaneService.this.updateConfiguration();
			}
		});
	}
	
	public static OctaneService getInstance(){
		return _instance;
	}
	
	@Override
	public final ESPServiceFactory.ESP getESP() {
		return ESPServiceFactory.ESP.OCTANE;
	}

	/**
	 * Updates the health check settings first, then walks SenderId in declaration order. An empty
	 * credential throws IllegalArgumentException and stops the loop, so earlier sender IDs keep
	 * their new values while later ones keep the old.
	 */
	public void updateConfiguration() {
		LOG.info("Updating Octane configuration");
		OctaneConfigSRO newEspConfigSRO = MailClientConfigurationManager.getInstance().getOctaneConfigSRO();
		updateHealthCheckConfiguration(newEspConfigSRO);
		for(SenderId senderId : SenderId.values()){
			AccountCredentials newCredentials = newEspConfigSRO.getAccountMap().get(senderId);
			// The old entry is compared field by field below, so each sender needs an existing
			// entry in accountMap.
			AccountCredentials oldCredentials = accountMap.get(senderId);
			// Key, password and URL must all be non-empty; for example, a blank apiPass for any
			// one sender aborts the rest of the update.
			if(!StringUtils.isNotEmpty(newCredentials.getApiKey()) || !StringUtils.isNotEmpty(newCredentials.getApiPass()) || !StringUtils.isNotEmpty(newCredentials.getApiUrl())){
				throw new IllegalArgumentException("Cannot set null values as credentials");
			}
			// Update if modified only
			if(!newCredentials.getApiKey().equals(oldCredentials.getApiKey()) || 
					!newCredentials.getApiPass().equals(oldCredentials.getApiPass()) ||
					!newCredentials.getApiUrl().equals(oldCredentials.getApiUrl())){
				// Only a sender whose key, password or URL differs is rewritten. The update and
				// the initialized mark are made together while holding the class lock.
				synchronized (OctaneService.class) {
					updateAPIConfiguration(senderId, newCredentials);
					setInitialized(senderId);
				}
			}
		}
		LOG.info("Updated Octane configuration");
	}
	

	@Override
	public EmailResponse sendEmail(EmailRequest emailRequest, boolean handleExceptions) throws SendEmailException {
		SenderId senderId = emailRequest.getSenderId();
		AccountCredentials accountCredentials = accountMap.get(senderId);
		// Credentials and the initialized flag are read here once, without the class lock, and the
		// same credentials are used for the URL below.
		boolean isInitialised = isInitialized(senderId);
		/* Handle these responsibilities
			1)Check if the ESPService is initialized or not, if it is not initialized then switch the ESPService
		 	2)Check if the emailRequest contains an attachment; attachments are not sent through Octane.*/
		if(isInitialised){
			// Only mail with an empty attachment list goes to Octane, because the request XML has
			// no element for attachments.
			if(emailRequest.getAttachments().isEmpty()){
				LOG.info("Sending email to : "+ emailRequest.getTo());
				try{
					// The whole request document travels as the value of the one form parameter
					// named xmlData.
					Map<String, String> requestparams = getRequestParams(createRequestXML(emailRequest));
					LOG.debug("Sending email request to Octane for the email : "+ emailRequest.getTo());
					String response = httpSender.executePost(accountCredentials.getApiUrl(), requestparams);
					LOG.debug("Octane response : "+ response);
					XMLParser.Element root = XMLParser.parse(response);
					// Only a Success value of exactly "0" counts as failure. Any other value is
					// taken as sent, and RequestID is then read from the same root element.
					if("0".equals(root.get("Success").text())){
						return processFailureResponse(emailRequest, root, handleExceptions);
					}
					// The sent listener gets the trigger id only after a success reply, before the
					// response object is built.
					notifyMailSentListener(emailRequest.getTriggerId());
					EmailResponse emailResponse = new EmailResponse(root.get("RequestID").text());
					LOG.info("Request Id for the email sent to " + emailRequest.getTo() + " : " + emailResponse.getRequestId() + ".");
					return emailResponse;
				}catch (HttpException e) {
					/* Octane is not reachable: disable it, start health monitoring
					 * and switch to another esp */
					if(handleExceptions){
						LOG.error("Octane service is not reachable", e);
						// An unreachable Octane is disabled with the exception message and
						// monitored, then the same request is retried through another ESP.
						disableAndStartMonitoringESP(e.getMessage());
						return sendThroughOtherESP(emailRequest);
					}
					throw new SendEmailException(e);
				}catch (SendEmailException e) {
					// Error codes that the client must see are not retried through another ESP.
					throw e;
				}catch (Exception e) {
					// The SendEmailException catch above comes first so that thrown client errors
					// bypass this branch. Any other exception falls back without disabling Octane,
					// unlike the HttpException branch.
					if(handleExceptions){
						LOG.error("Unknown exception while sending through octane", e);
						return sendThroughOtherESP(emailRequest);
					}
					throw new SendEmailException(e);
				}
			}else{
				if(handleExceptions){
					// Attachment mail falls back with a logged reason when handleExceptions is
					// true; otherwise the caller gets SendEmailException.
					return sendThroughOtherESP(emailRequest, "Attachments not yet supported by octane");	
				}
				throw new SendEmailException("Unable to send attachment mail.");
			}
		}else{
			// A sender with no initialized credentials falls back whatever handleExceptions says.
			return sendThroughOtherESP(emailRequest, "Octane esp service is not initialized for senderId " + senderId);
		}
	}

	/*
	 * Create request string of Octane Transactional mail
	 */
	private String createRequestXML(EmailRequest emailRequest) {
		// Builds the MailSend document by appending elements in a fixed order. Subject, FromName
		// and both bodies are Base64 encoded, addresses and the trigger id go through escapeXml,
		// and the key and password are appended as stored. Priority and ContentSource are always
		// 1.
		AccountCredentials accountCredentials = accountMap.get(emailRequest.getSenderId());
		String apiKey = accountCredentials.getApiKey();
		String apiPass = accountCredentials.getApiPass();
		Base64 base64 = new Base64();
		StringBuilder transactXML = new StringBuilder();
		transactXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		transactXML.append("<MailSend>");
		transactXML.append("<ApiKey>").append(apiKey).append("</ApiKey>");
		transactXML.append("<Password>").append(apiPass).append("</Password>");
		transactXML.append("<Priority>1</Priority>");
		transactXML.append("<Request>");
		transactXML.append("<Mail>");
		transactXML.append("<Subject>").append(base64.encode(emailRequest.getSubject())).append("</Subject>");
		transactXML.append("<FromName>").append(base64.encode(emailRequest.getFromName())).append("</FromName>");
		transactXML.append("<FromEmail>").append(escapeXml(emailRequest.getFromEmail())).append("</FromEmail>");
		transactXML.append("<ReplyTo>").append(escapeXml(emailRequest.getReplyToEmail())).append("</ReplyTo>");
		// Format is 1 when there is no HTML, even if the text is also empty. For example, HTML
		// "<p>Hi</p>" with empty text gives 2, and both present gives 3.
		if(StringUtils.isEmpty(emailRequest.getHtmlContent())){
			//Format = Text only
			transactXML.append("<Format>1</Format>");
	    }else if(StringUtils.isEmpty(emailRequest.getTextContent())){
	        // Format = HTML only
	    	transactXML.append("<Format>2</Format>");
	    }else {
	        // Format = Text for non-HTML recipents & HTML for HTML recipents
	    	transactXML.append("<Format>3</Format>");
	    }
		transactXML.append("<ContentSource>1</ContentSource>");
		// Each body element is written only when non-empty, so the elements sent match the Format
		// chosen above.
		if(StringUtils.isNotEmpty(emailRequest.getHtmlContent())){
			transactXML.append("<HtmlContent>").append(base64.encode(emailRequest.getHtmlContent())).append("</HtmlContent>");
		}
		if(StringUtils.isNotEmpty(emailRequest.getTextContent())){
			transactXML.append("<TextContent>").append(base64.encode(emailRequest.getTextContent())).append("</TextContent>");
		}
		transactXML.append("</Mail>");
		transactXML.append("<Recipients>");
		transactXML.append("<Recipient>");
		transactXML.append("<EmailId>").append(escapeXml(emailRequest.getTo())).append("</EmailId>");
		transactXML.append("</Recipient>");
		transactXML.append("</Recipients>");
		transactXML.append("<RequestParams>");
		transactXML.append("<TriggerId>").append(escapeXml(emailRequest.getTriggerId())).append("</TriggerId>");
		transactXML.append("</RequestParams>");
		transactXML.append("</Request>");
		transactXML.append("</MailSend>");
		String requestXML = transactXML.toString();
		// Credentials are masked in the log
		LOG.debug("Octane request : {}", requestXML
				.replace("<ApiKey>" + apiKey + "</ApiKey>", "<ApiKey>****</ApiKey>")
				.replace("<Password>" + apiPass + "</Password>", "<Password>****</Password>"));
		return requestXML;
	}
	
	private static String escapeXml(Object value) {
		// Example: a&b<c> becomes a&amp;b&lt;c&gt;.
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			// Only the five XML special characters are replaced; every other character is copied
			// unchanged.
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns the Http Post request parameters
	 * @param xmlData
	 * @return
	 */
	private static Map<String, String> getRequestParams(String xmlData){
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Octane reads the request from the single parameter named xmlData, so the map holds just
		// this entry.
		paramsMap.put("xmlData", xmlData);
		return paramsMap;
	}

	private EmailResponse processFailureResponse(EmailRequest emailRequest, XMLParser.Element response, boolean handleExceptions)
			throws SendEmailException {
		// The message text is built before the handleExceptions check, so a failure with
		// handleExceptions false throws without ErrorCode ever being read.
		String errorMessage = "Failed to process the request at Octane. Message : " + response.get("Message").toString();
		if(handleExceptions){
			// A non-numeric ErrorCode makes parseInt throw NumberFormatException. That reaches the
			// generic catch in sendEmail, which falls back because handleExceptions is true there.
			int errorCode = Integer.parseInt(response.get("ErrorCode").text());
			// Example: code 401 falls back only, 700 disables Octane, starts monitoring and falls
			// back, 605 throws, and 123 goes to the configuration lookup.
			switch(errorCode){
			/* If these error codes are encountered then switch the services. */
			case 200: case 400: case 401:
				return sendThroughOtherESP(emailRequest, errorMessage);
			/* If these error codes are encountered then start the health check and switch the services. */
			case 300: case 700:
				disableAndStartMonitoringESP(errorMessage);
				return sendThroughOtherESP(emailRequest, errorMessage);
			/* If these error codes are encountered then we have to throw exception to client. The client can then decide what to do with it. */
			case 500: case 501:
			case 601: case 602: case 603:
			case 604: case 605: case 606:
			case 607: case 608: case 609:
				throw new SendEmailException(errorMessage);
			/* Error codes not handled above are looked up in the configuration */
			default:
				return handleUnknownErrorCodes(emailRequest, errorCode, errorMessage);
			}	
		}
		throw new SendEmailException(errorMessage);
	}

	/**
	 * This method checks the error code with the list of error codes present in the configuration.
	 *  1) If found then the specified action is performed
	 *  2) If not found then disable and monitor this service and switch to another one.
	 * @param emailRequest
	 * @param errorCode
	 * @param errorMessage
	 * @return 
	 * @throws SendEmailException 
	 */
	private EmailResponse handleUnknownErrorCodes(EmailRequest emailRequest, int errorCode, String errorMessage) throws SendEmailException {
		// The configuration is re-read on every call. The four lists are checked in a fixed order
		// and the first list holding the code wins, so a code listed twice follows the earlier
		// list. The int code is boxed for each contains check.
		OctaneConfigSRO octaneConfigSRO = MailClientConfigurationManager.getInstance().getOctaneConfigSRO();
		if(octaneConfigSRO.getSendThroughOtherESPErrorCodes().contains(errorCode)){
			LOG.warn("Unhandled error code received from Octane. If available, upgrade to the latest client to get this error code {} handled", errorCode);
			return sendThroughOtherESP(emailRequest, errorMessage);
		}
		if(octaneConfigSRO.getThrowExceptionErrorCodes().contains(errorCode)){
			LOG.warn("Unhandled error code received from Octane. If available, upgrade to the latest client to get this error code {} handled", errorCode);
			throw new SendEmailException(errorMessage);
		}
		if(octaneConfigSRO.getStartMonitorAndthrowExceptionErrorCodes().contains(errorCode)){
			LOG.warn("Unhandled error code received from Octane. If available, upgrade to the latest client to get this error code {} handled", errorCode);
			disableAndStartMonitoringESP(errorMessage);
			throw new SendEmailException(errorMessage);
		}
		if(octaneConfigSRO.getStartMonitorAndSendThroughOtherESPErrorCodes().contains(errorCode)){
			LOG.warn("Unhandled error code received from Octane. If available, upgrade to the latest client to get this error code {} handled", errorCode);
			disableAndStartMonitoringESP(errorMessage);
			return sendThroughOtherESP(emailRequest, errorMessage);
		}
		LOG.warn("Notify the owners as an unknown error code {} received", errorCode);
		// The reason names the code; for example, code 123 gives "Unknown error code received from
		// Octane : 123".
		disableAndStartMonitoringESP("Unknown error code received from Octane : " + errorCode);
		return sendThroughOtherESP(emailRequest, errorMessage);
	}

	/**
	 * Logs why Octane was skipped, then hands the request to the inherited one-argument
	 * sendThroughOtherESP.
	 */
	private EmailResponse sendThroughOtherESP(EmailRequest emailRequest, String errorMessage) throws SendEmailException {
		LOG.error("Failed to send through Octane: "+ errorMessage +". sending through other ESP. ");
		return sendThroughOtherESP(emailRequest);
	}

	/**
	 * Octane service can't be cloned
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning always throws, so no second OctaneService can be made by copying the shared
		// instance.
		throw new CloneNotSupportedException();
	}

}
