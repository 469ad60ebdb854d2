/*
 * Declares a staged builder for starting an engagement, where each step interface returns the
 * next. Callers must give the site, business unit, agent group, business rule and initial message
 * in that order to reach the options step.
 */
package com.ixnotec.chat.request;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.response.TextResponse;

import java.util.HashMap;

public interface EngagementBuilder {
    /**
     * Optional settings: each setter returns an options step, so calls chain in any order, and
     * build() ends the chain.
     */
    interface EngagementOptions {
        EngagementOptions setQueueThreshold(double threshold);

        EngagementOptions setPageId(long pageId);

        EngagementOptions setErrorListener(ErrorCallback listener);

        EngagementOptions setSuccessListener(ResponseCallback<TextResponse> listener);

        EngagementOptions setAgentAttributes(HashMap<String, String> agentAttributes);

        EngagementOptions setAsyncEngagement(boolean async);

        EngagementBuilder build();

        EngagementOptions setPriority(long priority);

        EngagementOptions setQueueMessagingSpecId(long id);

        EngagementOptions setAutomatonId(long automatonId);

        EngagementOptions setLaunchPageMarker(String launcherPageMarker);

        EngagementOptions setScriptId(String scriptId);

        EngagementOptions setAutomatonFields(String fields);

        EngagementOptions setOpener(String opener);
    }

    interface InitialMessageStep
    {
        EngagementOptions withInitialMessage(String message);
    }

    interface BusinessRuleStep
    {
        InitialMessageStep withBusinessRuleId(String businessRuleId);
    }

    interface AgentGroupStep
    {
        BusinessRuleStep withAgentGroupId(String agentGroupId);
    }

    interface BusinessUnitStep {
        AgentGroupStep withBusinessUnitId(String businessUnitId);
    }

    /**
     * First step of the chain; everything starts from withSiteId.
     */
    interface SiteStep {
        BusinessUnitStep withSiteId(String siteId);
    }

}
