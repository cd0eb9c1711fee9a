package com.ixsavio.mail.client.service;

import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.model.EmailResponse;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;

/**
 * Mail sending services interface
 * 
 */
public interface IESPService {

	/**
	 * send a single email
	 * 
	 * @param emailRequest
	 * @param includeDynamicContentLinks
	 * @throws SendEmailException
	 *             if it could not send the email
	 * @return {@link EmailResponse}
	 */
	public abstract EmailResponse sendEmail(EmailRequest emailRequest, boolean includeDynamicContentLinks)
			throws SendEmailException;

}
