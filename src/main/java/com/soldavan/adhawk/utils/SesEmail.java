/*
 * Wraps Amazon SES sending for the app. The constructor reads the region, sender and key pair from
 * resources once, and each sendEmail call hands those four strings plus the message to a fresh
 * AsyncTask. The task builds its own SES client, sends one message and drops the client, so
 * nothing is shared between sends and the caller never learns whether a mail went out.
 */
package com.soldavan.adhawk.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.soldavan.adhawk.R;
import com.soldavan.adhawk.activity.MainActivity;

/**
 * Sends plain-text mail through Amazon SES. Region, sender address and credentials come from the
 * ses_* string resources. Each mail is sent on a background thread; failures are only logged.
 */
public class SesEmail {
    private static final String LOG_TAG = SesEmail.class.getSimpleName();

    private final String region;
    private final String sender;
    private final String accessKey;
    private final String secretKey;

    public SesEmail(Context context) {
        region = context.getString(R.string.ses_region);
        sender = context.getString(R.string.ses_sender);
        accessKey = context.getString(R.string.ses_access_key);
        secretKey = context.getString(R.string.ses_secret_key);
    }

    public void sendEmail(String to, String subject, String body) {
        // An AsyncTask can be executed only once, so each mail gets a new task; the three strings
        // must come in the order recipient, subject, body, because doInBackground reads them by
        // index.
        new SendEmailTask(region, sender, accessKey, secretKey).execute(to, subject, body);
    }

    /**
     * params: recipient, subject, body. The SES client is built here, off the main thread.
     */
    private static class SendEmailTask extends AsyncTask<String, Void, Void> {
        private final String region;
        private final String sender;
        private final String accessKey;
        private final String secretKey;

        SendEmailTask(String region, String sender, String accessKey, String secretKey) {
            this.region = region;
            this.sender = sender;
            this.accessKey = accessKey;
            this.secretKey = secretKey;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // A new client is built for every mail and is never reused.
                AmazonSimpleEmailService client = AmazonSimpleEmailServiceClientBuilder.standard()
                        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)))
                        .withRegion(region)
                        .build();
                // Sends to a single recipient with a text-only body and no HTML part; params must
                // hold all three strings.
                SendEmailRequest request = new SendEmailRequest()
                        .withSource(sender)
                        .withDestination(new Destination().withToAddresses(params[0]))
                        .withMessage(new Message()
                                .withSubject(new Content().withData(params[1]))
                                .withBody(new Body().withText(new Content().withData(params[2]))));
                client.sendEmail(request);
                if (MainActivity.LOG_ENABLED) Log.i(LOG_TAG, "email sent to " + params[0]);
            } catch (AmazonClientException e) {
                if (MainActivity.LOG_ENABLED) Log.w(LOG_TAG, e);
            }
            return null;
        }
    }
}
