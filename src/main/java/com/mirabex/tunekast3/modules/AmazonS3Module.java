/*
 * Uploads files to Amazon S3 through the AWS TransferUtility and reports the outcome by posting a
 * success or failure Runnable on a HandlerWrapper. initialize must run first. It initialises
 * AWSMobileClient, then builds the TransferUtility from that client's configuration and
 * credentials provider. uploadWithTransferUtility uses that utility and attaches a listener that
 * turns transfer states into callbacks.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.axhive.logging.LogFactory;

import java.io.File;

public class AmazonS3Module extends ApplicationModule implements FileUploader.AmazonS3Helper{



        private TransferUtility transferUtility;
        private Context context;

        @Override
        public void initialize(Object... params) {
            // Expects params[0] to be a Context; the TransferUtility is given its application
            // context.
            context = (Context) params[0];
            AWSMobileClient.getInstance().initialize(context).execute();
            this.transferUtility = TransferUtility.builder().context(context.getApplicationContext())
                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                    .s3Client(new AmazonS3Client(AWSMobileClient.getInstance().getCredentialsProvider())).build();
        }

        @Override
        public void uploadWithTransferUtility(File file, String fileKey, final HandlerWrapper handler, final Runnable success, final Runnable fail) {
            // upload(key, file) names no bucket, so the bucket comes from the AWS configuration
            // passed to the builder.
            TransferObserver transferObserver =
                    transferUtility.upload(fileKey,file);
            transferObserver.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    // COMPLETED posts success and FAILED or CANCELED posts fail; intermediate
                    // states such as IN_PROGRESS are only logged.
                    if (TransferState.COMPLETED == state) {
                        LogFactory.get().i(AmazonS3Module.class, "Transfer Success status : "+state.name());
                        handler.post(success);
                    } else if (TransferState.FAILED == state || TransferState.CANCELED == state) {
                        LogFactory.get().e(AmazonS3Module.class, "Transfer Fail status : "+state.name());
                        handler.post(fail);
                    } else {
                        LogFactory.get().i(AmazonS3Module.class, "Transfer status changed to : "+state.name());
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Percentage example: 512 of 2048 bytes gives 0.25 * 100 = 25, truncated to
                    // int.
                    LogFactory.get().i(AmazonS3Module.class, "Transfer progress, id: "+id+" send: "+bytesCurrent+" total: "+bytesTotal+" ("+(int)(((float)bytesCurrent/(float)bytesTotal)*100.0f)+"%)");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // Errors are only logged; success and fail run solely from onStateChanged.
                    LogFactory.get().e(AmazonS3Module.class, "Transfer Error id : "+id, ex);
                }

            });
        }

    @Override
    public String getName() {
        return MODULE_AMAZON_S3;
    }

}
