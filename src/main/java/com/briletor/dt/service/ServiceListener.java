package com.briletor.dt.service;

public interface ServiceListener
{

    /**
     * Called when a service request has completed.
     *
     * @param service
     *            The service that performed the action
     * @param response
     *            The response returned for the request
     */
    public void onCompleted(Service service, ServiceResponse response);
}
