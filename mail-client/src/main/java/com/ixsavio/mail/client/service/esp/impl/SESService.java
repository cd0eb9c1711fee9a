/*
 * Sends one email per request through Amazon SES as a raw MIME message, and falls back to another
 * ESP when SES is unavailable or fails. updateConfiguration builds one SES client per SenderId
 * from the SES config and swaps it into a shared map under the class lock. The config listener
 * registered in the constructor triggers this on every config change. sendEmail reads the client
 * for the request's sender and serializes the message through createMIMEEmailMessage, which adds
 * an open-tracking pixel and can rewrite links for click tracking. SES failures are routed by
 * exception type and error code either to another ESP, to disabling SES, or back to the caller as
 * SendEmailException.
 */
package com.ixsavio.mail.client.service.esp.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.RawMessage;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.amazonaws.services.simpleemail.model.SendRawEmailResult;
import com.ixsavio.mail.base.config.PropertyListenerManager;
import com.ixsavio.mail.base.utils.CryptUtils;
import com.ixsavio.mail.base.utils.DateUtils;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.client.config.MailClientConfigParam;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.model.Attachment;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.model.EmailResponse;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;
import com.ixsavio.mail.config.client.v2.model.AccountCredentials;
import com.ixsavio.mail.config.client.v2.model.SESConfigSRO;
import com.ixsavio.mail.config.client.v2.model.SenderId;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.annotation.PreDestroy;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SESService extends AbstractESPService {

    /**
     * Shared by all instances and used for configuration, send and fallback logging.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SESService.class);

    /**
     * Finds each opening a or area tag that has an href attribute, case-insensitively; the whole
     * tag is handed to wrapLinkForTracking for rewriting.
     */
    private static final String CLICKABLE_LINK_TAG_REGEX = "(?i)<\\s*(?:a|area)\\b.*?href\\s*=\\s*['|\"]([^'\"]*)['|\"][^>]*>";

    private static final Pattern CLICKABLE_LINK_TAG_PATTERN = Pattern.compile(CLICKABLE_LINK_TAG_REGEX);

    /**
     * Group 1 is the href value together with its surrounding quotes, which wrapLinkForTracking
     * strips by dropping the first and last character.
     */
    private static final String CLICKABLE_LINK_REGEX = "\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";

    private static final Pattern CLICKABLE_LINK_PATTERN = Pattern.compile(CLICKABLE_LINK_REGEX);

    /**
     * A link whose extracted domain equals this value gets no xc-dom parameter, while links to any
     * other domain carry their encrypted domain.
     */
    private static final String SNAPDEAL_DOMAIN = "http://www.shop.example";

    private static final String HTML_TEXT_TYPE = "text/html; charset=\"utf-8\"";

    private static final String PLAIN_TEXT_TYPE = "text/plain; charset=\"utf-8\"";

    /**
     * 10 * 1024 * 1024 = 10485760 bytes; checkForMessageSize rejects only sizes strictly above
     * this.
     */
    private static final long MAX_MESSAGE_SIZE = 10 * 1024 * 1024;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SESService _instance;

    /**
     * One client per sender. It is written only under the SESService.class lock in
     * updateConfiguration, but read without that lock in sendEmail, so the synchronized wrapper is
     * what makes those reads consistent.
     */
    private Map<SenderId, AmazonSimpleEmailService> amazonSimpleEmailServiceMap = Collections.synchronizedMap(
            new HashMap<SenderId, AmazonSimpleEmailService>());

    /**
     * Constant names must equal the SES error code strings exactly, because handleServiceException
     * maps codes with valueOf; any other code goes to handleUnknownErrorCodes.
     */
    private enum APIErrorCodes {
        MessageRejected, IncompleteSignature, InternalFailure, InvalidAction, InvalidClientTokenId, InvalidParameterCombination, InvalidParameterValue, InvalidQueryParameter, MalformedQueryString, MissingAction, MissingAuthenticationToken, MissingParameter, OptInRequired, RequestExpired, ServiceUnavailable, Throttling, SignatureDoesNotMatch, ValidationError;
    }

    /**
     * Builds no clients itself; clients appear only once updateConfiguration runs, which the
     * listener does whenever SES_CONFIG changes.
     */
    private SESService() {
        MailClientConfigurationManager.getInstance().registerPropertyChangeListener(MailClientConfigParam.SES_CONFIG,
                new PropertyListenerManager.PropertyChangeListener() {

                    @Override
                    public void updateProperty() {
                        updateConfiguration();
                    }
                });
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the lock once the
     * instance exists, and the second check stops two racing threads from both constructing it.
     */
    public static SESService getInstance() {
        if (_instance == null) {
            synchronized (SESService.class) {
                if (_instance == null) {
                    _instance = new SESService();
                }
            }
        }
        return _instance;
    }

    @Override
    public final ESPServiceFactory.ESP getESP() {
        return ESPServiceFactory.ESP.SES;
    }

    /**
     * For each SenderId, rebuilds the client only when key, password or URL differ from the
     * current accountMap entry. Validation throws on the first sender with an empty credential, so
     * senders earlier in SenderId.values() order may already have been switched to new clients by
     * then.
     */
    public void updateConfiguration() {
        LOG.info("Updating SES configuration");
        SESConfigSRO newEspConfigSRO = MailClientConfigurationManager.getInstance().getSesConfigSRO();
        updateHealthCheckConfiguration(newEspConfigSRO);
        for (SenderId senderId : SenderId.values()) {
            AccountCredentials newAccountCredentials = newEspConfigSRO.getAccountMap().get(senderId);
            AccountCredentials oldAccountCredentials = accountMap.get(senderId);
            if (!StringUtils.isNotEmpty(newAccountCredentials.getApiKey())
                    || !StringUtils.isNotEmpty(newAccountCredentials.getApiPass())
                    || !StringUtils.isNotEmpty(newAccountCredentials.getApiUrl())) {
                throw new IllegalArgumentException("Cannot set null values as credentials");
            } else {
                if (newAccountCredentials.getApiKey().equals(oldAccountCredentials.getApiKey())
                        && newAccountCredentials.getApiPass().equals(oldAccountCredentials.getApiPass())
                        && newAccountCredentials.getApiUrl().equals(oldAccountCredentials.getApiUrl())) {
                    LOG.info("Skipping as already using same credentials");
                    continue;
                }
            }
            // Held for the whole swap so that concurrent updates cannot interleave the get, put
            // and shutdown of the same sender's client.
            synchronized (SESService.class) {
                AmazonSimpleEmailService oldClient = null;
                try {
                    if (isInitialized(senderId)) {
                        oldClient = amazonSimpleEmailServiceMap.get(senderId);
                    }
                    // The key becomes the access key and the password the secret key; the endpoint
                    // is set from the configured URL before the client is published in the map.
                    AmazonSimpleEmailServiceClient amazonSimpleEmailServiceClient = new AmazonSimpleEmailServiceClient(
                            new BasicAWSCredentials(newAccountCredentials.getApiKey(),
                                    newAccountCredentials.getApiPass()));
                    amazonSimpleEmailServiceClient.setEndpoint(newAccountCredentials.getApiUrl());
                    amazonSimpleEmailServiceMap.put(senderId, amazonSimpleEmailServiceClient);
                    setInitialized(senderId);
                } catch (Exception e) {
                    LOG.error("Error in " + (isInitialized(senderId) ? "updating" : "initializing")
                            + " the SES client", e);
                    // The map still holds the old client, so it stays in use.
                    oldClient = null;
                } finally {
                    // Runs whether or not the new client was built. The old client is shut down
                    // only after its replacement is already in the map, so sends never pick up a
                    // client that was shut down mid-swap.
                    updateAPIConfiguration(senderId, newAccountCredentials);
                    if (oldClient != null) {
                        oldClient.shutdown();
                    }
                }
            }
        }
        LOG.info("Updated SES configuration");
    }

    /**
     * createMIMEEmailMessage is called outside the try, so its SendEmailException, including an
     * oversize message, reaches the caller even when handleExceptions is true. Only the SES call
     * itself goes through processException.
     */
    @Override
    public EmailResponse sendEmail(EmailRequest mailRequest, boolean handleExceptions) throws SendEmailException {
        // An uninitialized sender goes straight to another ESP without any attempt at SES.
        if (!isInitialized(mailRequest.getSenderId())) {
            LOG.error("SES esp service is not initialized, sending through other esp.");
            return sendThroughOtherESP(mailRequest);
        }

        LOG.info("Sending email to : " + mailRequest.getTo());
        AmazonSimpleEmailService amazonSimpleEmailService = amazonSimpleEmailServiceMap.get(mailRequest.getSenderId());
        RawMessage rawMessage = new RawMessage(createMIMEEmailMessage(mailRequest));
        SendRawEmailRequest sendRawEmailRequest = new SendRawEmailRequest(rawMessage);
        try {
            LOG.debug("Sending email request to SES for the email : " + mailRequest.getTo());
            SendRawEmailResult sendRawEmailResult = amazonSimpleEmailService.sendRawEmail(sendRawEmailRequest);
            LOG.info("Request Id for the email sent to " + mailRequest.getTo() + " : "
                    + sendRawEmailResult.getMessageId() + ".");
            // Called only after SES returns a result; the message id from SES becomes the response
            // id.
            notifyMailSentListener(mailRequest.getTriggerId());
            return new EmailResponse(sendRawEmailResult.getMessageId());
        } catch (Exception e) {
            return processException(mailRequest, handleExceptions, e);
        }
    }

    /**
     * Outer multipart (JavaMail default subtype mixed) holds one body part wrapping the content
     * multipart, followed by one optional attachments part. The content multipart is alternative
     * with optional text plus HTML, or mixed when there is no HTML. The finished message is
     * serialized to bytes and size-checked before being wrapped for SES.
     */
    private ByteBuffer createMIMEEmailMessage(EmailRequest emailRequest) throws SendEmailException {
        try {
            Session session = Session.getInstance(new Properties());
            MimeMessage mimeMessage = new MimeMessage(session);
            mimeMessage.setSubject(emailRequest.getSubject());
            mimeMessage.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(emailRequest.getTo()));
            mimeMessage.setFrom(new InternetAddress(emailRequest.getFromEmail(), emailRequest.getFromName()));
            mimeMessage.setReplyTo(new Address[] { new InternetAddress(emailRequest.getReplyToEmail()) });
            // Only one BCC address is supported; a null or empty value adds no BCC header.
            if (emailRequest.getbCC() != null && !emailRequest.getbCC().equals("")) {
                mimeMessage.setRecipient(MimeMessage.RecipientType.BCC, new InternetAddress(emailRequest.getbCC()));
            }
            MimeMultipart mailMultipart = new MimeMultipart();
            BodyPart mailContentBodyPart = new MimeBodyPart();
            MimeMultipart contentMultipart = new MimeMultipart();

            // Computed once so that the open pixel and every rewritten link carry the same
            // encrypted trigger id, recipient and timestamp.
            String urlParamsForTracking = generateUrlParametersForTracking(emailRequest.getTo(),
                    emailRequest.getTriggerId());
            // The pixel is prepended to the HTML part in every branch below, whether or not click
            // tracking is required.
            String opensTrackingContent = createOpensTrackableContent(urlParamsForTracking);
            if (StringUtils.isNotEmpty(emailRequest.getTextContent())) {
                BodyPart textPart = new MimeBodyPart();
                textPart.setContent(emailRequest.getTextContent(), PLAIN_TEXT_TYPE);
                contentMultipart.addBodyPart(textPart);
            }
            BodyPart htmlPart = new MimeBodyPart();
            if (StringUtils.isNotEmpty(emailRequest.getHtmlContent())) {
                if (emailRequest.isTrackingRequired()) {
                    htmlPart.setContent(opensTrackingContent
                            + getClicksTrackableContent(emailRequest, urlParamsForTracking), HTML_TEXT_TYPE);
                } else {
                    htmlPart.setContent(opensTrackingContent + emailRequest.getHtmlContent(), HTML_TEXT_TYPE);
                }
                contentMultipart.setSubType("alternative");
            } else {
                htmlPart.setContent(opensTrackingContent, HTML_TEXT_TYPE);
                contentMultipart.setSubType("mixed");
            }
            contentMultipart.addBodyPart(htmlPart);
            mailContentBodyPart.setContent(contentMultipart);
            mailMultipart.addBodyPart(mailContentBodyPart);
            if (!emailRequest.getAttachments().isEmpty()) {
                mailMultipart.addBodyPart(getAttachmentsBodypart(emailRequest));
            }
            mimeMessage.setContent(mailMultipart);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            mimeMessage.writeTo(outputStream);
            ByteBuffer byteBuffer = ByteBuffer.wrap(outputStream.toByteArray());
            // Measures the full serialized MIME output, including encoding overhead, which can
            // exceed the raw attachment sizes summed in getAttachmentsBodypart.
            checkForMessageSize(byteBuffer.capacity());
            return byteBuffer;
        } catch (SendEmailException e) {
            throw e;
        } catch (Exception e) {
            throw new SendEmailException(e);
        }

    }

    /**
     * Each attachment becomes a file part inside one nested multipart. The running total of
     * reported sizes is checked after each addition, so with a first attachment of 6 MiB and a
     * second of 5 MiB the second fails the check before it is added.
     */
    private BodyPart getAttachmentsBodypart(EmailRequest emailRequest) throws SendEmailException, MessagingException {
        BodyPart mailAttachmentBodypart = new MimeBodyPart();
        MimeMultipart fileMimeMultipart = new MimeMultipart();
        int attachmentsSize = 0;
        for (Attachment attachment : emailRequest.getAttachments()) {
            attachmentsSize += attachment.getSize();
            checkForMessageSize(attachmentsSize);
            BodyPart filePart = new MimeBodyPart();
            filePart.setFileName(attachment.getName());
            filePart.setDataHandler(new DataHandler(attachment.getDataSource()));
            fileMimeMultipart.addBodyPart(filePart);
        }
        mailAttachmentBodypart.setContent(fileMimeMultipart);
        return mailAttachmentBodypart;
    }

    private void checkForMessageSize(long size) throws SendEmailException {
        if (size > MAX_MESSAGE_SIZE) {
            throw new SendEmailException("Request Entity Too Large. Message size cannot exceed " + MAX_MESSAGE_SIZE
                    + " bytes");
        }
    }

    /**
     * Copies the HTML between matched link tags unchanged and replaces each tag with its rewritten
     * form, then appends the text after the last match. Only reached with non-empty HTML content.
     */
    private String getClicksTrackableContent(EmailRequest emailRequest, String urlParamsForTracking) {
        StringBuilder finalContent = new StringBuilder();
        String content = emailRequest.getHtmlContent();

        Matcher matcher = CLICKABLE_LINK_TAG_PATTERN.matcher(content);
        int prevEnd = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String linkTag = content.substring(start, end);
            finalContent.append(content.substring(prevEnd, start)).append(
                    wrapLinkForTracking(linkTag, urlParamsForTracking));
            prevEnd = end;
        }
        finalContent.append(content.substring(prevEnd));

        return finalContent.toString();
    }

    private String createOpensTrackableContent(String urlParamsForTracking) {
        StringBuilder builder = new StringBuilder();
        builder.append("<img src=\"http://")
                .append(MailClientConfigurationManager.getInstance().getSesConfigSRO().getMailTrackerDomain());
        builder.append("/op/").append(DateUtils.getCurrentTime().getTime()).append("/?");
        builder.append(urlParamsForTracking);
        builder.append("\" width=\"1\" height=\"1\"/>\n");
        return builder.toString();
    }

    private String wrapLinkForTracking(String aTagAfterReplacingPlaceHolders, String urlParamsForTracking) {
        Matcher aHrefMatcher = CLICKABLE_LINK_PATTERN.matcher(aTagAfterReplacingPlaceHolders);
        if (aHrefMatcher.find()) {
            String link = aHrefMatcher.group(1);
            link = link.substring(1, link.length() - 1);

            StringBuilder newLink = new StringBuilder();
            String dom = extractDomainWithProtocolAndPort(link);
            if (dom != null) {
                // String.replace substitutes every occurrence of the domain within the link, not
                // only the leading one.
                newLink.append(link.replace(
                        dom,
                        "http://"
                                + MailClientConfigurationManager.getInstance().getSesConfigSRO().getMailTrackerDomain()));
                if (!SNAPDEAL_DOMAIN.equals(dom)) {
                    // Assigns only the local copy, so the extra xc-dom parameter affects this link
                    // alone and not the shared string held by the caller.
                    urlParamsForTracking = urlParamsForTracking + "&xc-dom=" + encryptAsUrlSafe(dom);
                }
                if (newLink.indexOf("?") != -1) {
                    newLink.insert(newLink.indexOf("?") + 1, urlParamsForTracking + "&");
                } else {
                    if (newLink.indexOf("#") != -1) {
                        newLink.insert(newLink.indexOf("#"), "?" + urlParamsForTracking);
                    } else {
                        newLink.append("?").append(urlParamsForTracking);
                    }
                }
                // Replaces the old link text inside the original tag, keeping the quotes and other
                // attributes as they were.
                return aTagAfterReplacingPlaceHolders.replace(link, newLink.toString());
            }
        }
        return aTagAfterReplacingPlaceHolders;
    }

    private String extractDomainWithProtocolAndPort(String link) {
        int protocolEndIndex = link.indexOf("//");
        if (protocolEndIndex != -1) {
            String protocol = link.substring(0, protocolEndIndex);
            if ("http:".equals(protocol) || "https:".equals(protocol) || "ftp:".equals(protocol)) {

                int domainEndIndex = 0;
                // Searches start after the "//", so every found index is positive; the
                // comparator's sign-of-product test therefore separates -1 from found indexes
                // without hitting a zero product.
                int slashIndex = link.indexOf("/", protocolEndIndex + 2);
                int queryIndex = link.indexOf("?", protocolEndIndex + 2);
                int hashIndex = link.indexOf("#", protocolEndIndex + 2);

                List<Integer> indexes = Arrays.asList(slashIndex, queryIndex, hashIndex);
                // Ascending order with -1 (not found) placed after all found indexes
                Collections.sort(indexes, new Comparator<Integer>() {
                    public int compare(Integer o1, Integer o2) {
                        int i1 = o1;
                        int i2 = o2;
                        return (i1 < i2 ? (i1 * i2 < 0) ? 1 : -1 : (i1 == i2) ? 0 : (i1 * i2 < 0) ? -1 : 1);
                    }
                });

                // After sorting, -1 in the first slot means none of the three delimiters was
                // found.
                if (indexes.get(0) != -1) {
                    domainEndIndex = indexes.get(0);
                } else {
                    domainEndIndex = link.length();
                }
                return link.substring(0, domainEndIndex);
            }
        }
        return null;
    }

    /**
     * Each value is encrypted separately; the timestamp is formatted as yyyy-MM-dd HH:mm:ss before
     * encryption.
     */
    private String generateUrlParametersForTracking(String emailId, String triggerId) {
        StringBuilder urlParameters = new StringBuilder();
        urlParameters.append("xc-trgId=").append(encryptAsUrlSafe(triggerId));
        urlParameters.append("&xc-email=").append(encryptAsUrlSafe(emailId));
        urlParameters.append("&xc-tstmp=").append(
                encryptAsUrlSafe(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss")));
        return urlParameters.toString();
    }

    /**
     * Encrypts with CryptUtils and passes the result through its URL-safe encoding before the
     * value is placed in a query string.
     */
    private String encryptAsUrlSafe(String str) {
        return CryptUtils.urlSafeEncoding(CryptUtils.encrypt(str));
    }

    /**
     * When handle is false, every failure is wrapped and thrown. Otherwise the service exception
     * check must come before the client exception check, because AmazonServiceException is a
     * subclass of AmazonClientException and would otherwise be treated as a client error.
     */
    private EmailResponse processException(EmailRequest emailRequest, boolean handle, Exception e)
            throws SendEmailException {
        if (handle) {
            if (e instanceof AmazonServiceException) {
                return handleServiceException(emailRequest, (AmazonServiceException) e);
            } else if (e instanceof AmazonClientException) {
                return handleClientException(emailRequest, (AmazonClientException) e);
            } else {
                return sendThroughOtherESP(emailRequest, e);
            }
        } else {
            throw new SendEmailException(e);
        }
    }

    private EmailResponse handleServiceException(EmailRequest emailRequest, AmazonServiceException e)
            throws SendEmailException {
        APIErrorCodes apiErrorCode;
        try {
            // Enum.valueOf throws IllegalArgumentException for a name not in APIErrorCodes and
            // NullPointerException for a null code; the two catches route these cases differently.
            apiErrorCode = APIErrorCodes.valueOf(e.getErrorCode());
        } catch (IllegalArgumentException e1) {
            LOG.error("Unknown error code received", e1);
            return handleUnknownErrorCodes(emailRequest, e);
        } catch (NullPointerException e1) {
            LOG.error("Received no error code from SES, disabling & trying with another ESP.", e1);
            disableAndStartMonitoringESP("Received empty error code from SES");
            return sendThroughOtherESP(emailRequest, e);
        }
        switch (apiErrorCode) {
        // Only the daily quota message disables SES; other throttling reroutes just this mail and
        // leaves SES enabled.
        case Throttling:
            if (e.getMessage().contains("Daily message quota exceeded.")) {
                disableAndStartMonitoringESP(e.getMessage());
                return sendThroughOtherESP(emailRequest, e);
            } else {
                return sendThroughOtherESP(emailRequest, e);
            }
        // Both codes disable SES and start monitoring before this mail is rerouted.
        case ServiceUnavailable:
        case InternalFailure:
            disableAndStartMonitoringESP(e.getMessage());
            return sendThroughOtherESP(emailRequest, e);
        // These codes reach the caller as SendEmailException, with no retry through another ESP.
        case MessageRejected:
        case InvalidParameterValue:
        case ValidationError:
            throw new SendEmailException(e);
        // Every other known code reroutes the mail without disabling SES.
        default:
            return sendThroughOtherESP(emailRequest, e);
        }
    }

    /**
     * Checks the four configured code lists in a fixed order, and the first list containing the
     * code decides the outcome. A code listed under both sendThroughOtherESP and throwException is
     * therefore rerouted. A code found in no list disables SES and reroutes.
     */
    private EmailResponse handleUnknownErrorCodes(EmailRequest emailRequest,
            AmazonServiceException amazonServiceException) throws SendEmailException {
        SESConfigSRO sesConfigSRO = MailClientConfigurationManager.getInstance().getSesConfigSRO();
        if (sesConfigSRO.getSendThroughOtherESPErrorCodes().contains(amazonServiceException.getErrorCode())) {
            LOG.warn(
                    "Unhandled error code received from SES. If available, upgrade to the latest client to get this error code {} handled",
                    amazonServiceException.getErrorCode());
            return sendThroughOtherESP(emailRequest, amazonServiceException);
        } else if (sesConfigSRO.getThrowExceptionErrorCodes().contains(amazonServiceException.getErrorCode())) {
            LOG.warn(
                    "Unhandled error code received from SES. If available, upgrade to the latest client to get this error code {} handled",
                    amazonServiceException.getErrorCode());
            throw new SendEmailException(amazonServiceException);
        } else if (sesConfigSRO.getStartMonitorAndthrowExceptionErrorCodes().contains(
                amazonServiceException.getErrorCode())) {
            LOG.warn(
                    "Unhandled error code received from SES. If available, upgrade to the latest client to get this error code {} handled",
                    amazonServiceException.getErrorCode());
            disableAndStartMonitoringESP(amazonServiceException.getMessage());
            throw new SendEmailException(amazonServiceException);
        } else if (sesConfigSRO.getStartMonitorAndSendThroughOtherESPErrorCodes().contains(
                amazonServiceException.getErrorCode())) {
            LOG.warn(
                    "Unhandled error code received from SES. If available, upgrade to the latest client to get this error code {} handled",
                    amazonServiceException.getErrorCode());
            disableAndStartMonitoringESP(amazonServiceException.getMessage());
            return sendThroughOtherESP(emailRequest, amazonServiceException);
        } else {
            LOG.warn("Notify the owners as an unknown error code {} received", amazonServiceException.getErrorCode());
            disableAndStartMonitoringESP("Unknown error code received from SES : "
                    + amazonServiceException.getErrorCode());
            return sendThroughOtherESP(emailRequest, amazonServiceException);
        }
    }

    /**
     * Client-side failures always disable SES and start monitoring before the mail is rerouted.
     */
    private EmailResponse handleClientException(EmailRequest emailRequest, AmazonClientException amazonClientException)
            throws SendEmailException {
        disableAndStartMonitoringESP(amazonClientException.getMessage());
        return sendThroughOtherESP(emailRequest, amazonClientException);
    }

    /**
     * Logs the SES failure with its cause, then delegates to the inherited single-argument
     * fallback.
     */
    private EmailResponse sendThroughOtherESP(EmailRequest emailRequest, Exception exception)
            throws SendEmailException {
        LOG.error("Failed to send through SES, trying with another ESP.", exception);
        return sendThroughOtherESP(emailRequest);
    }

    /**
     * Shuts down each sender's client and clears its map entry; senders with no client are
     * skipped.
     */
    @PreDestroy
    public void destroy() {
        for (SenderId senderId : SenderId.values()) {
            AmazonSimpleEmailService amazonSimpleEmailService = amazonSimpleEmailServiceMap.get(senderId);
            if (amazonSimpleEmailService != null) {
                amazonSimpleEmailService.shutdown();
                amazonSimpleEmailServiceMap.put(senderId, null);
            }
        }
    }

    /**
     * Always throws, so the singleton cannot be duplicated through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
