/*
 * Configures an engagement-start request from a staged builder. LaunchBuilder implements one
 * interface per required step, and each setter returns the next step type. Code holding those
 * types must give site, business unit, agent group, business rule and initial message in that
 * order before it reaches the free-order EngagementOptions setters and build. build passes the
 * builder to the private constructor, which copies every value into fields inherited from
 * StartEngagementRequest.
 */
package com.ixnotec.chat;

import android.net.Uri;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.constants.LaunchTypes;
import com.ixnotec.chat.request.EngagementBuilder;
import com.ixnotec.chat.request.EngagementBuilder.AgentGroupStep;
import com.ixnotec.chat.request.EngagementBuilder.BusinessRuleStep;
import com.ixnotec.chat.request.EngagementBuilder.BusinessUnitStep;
import com.ixnotec.chat.request.EngagementBuilder.EngagementOptions;
import com.ixnotec.chat.request.EngagementBuilder.InitialMessageStep;
import com.ixnotec.chat.request.EngagementBuilder.SiteStep;
import com.ixnotec.chat.request.StartEngagementRequest;
import com.ixnotec.chat.response.TextResponse;

import java.util.HashMap;

public final class LaunchRequest extends StartEngagementRequest implements EngagementBuilder {

    /**
     * The class is public with an implicit public constructor, so code that holds a LaunchBuilder
     * itself can call any setter in any order; the ordering only binds through the step
     * interfaces.
     */
    public static final class LaunchBuilder implements SiteStep, BusinessUnitStep, AgentGroupStep, BusinessRuleStep,
            InitialMessageStep, EngagementOptions {

        /**
         * The LaunchRequest constructor reads these package-private fields directly; any option
         * never set stays at its Java default of null, 0, 0.0 or false.
         */
        String siteId;
        String businessUnitId;
        String agentGroupId;
        String businessRuleId;
        String initialMessage;
        String launchPageMarker;
        long pageId;
        LaunchTypes launchType;
        String scriptId;
        long priority;
        long queueMessagingSpecId;
        long automatonId;

        double queueThreshold;
        String automatonFields;
        boolean asyncEngagement;
        String opener;
        HashMap<String, String> agentAttributes;
        ResponseCallback<TextResponse> successListener;
        ErrorCallback errorListener;

        @Override
        public final BusinessUnitStep withSiteId(String siteId) {
            this.siteId = siteId;
            return this;
        }

        @Override
        public final AgentGroupStep withBusinessUnitId(String businessUnitId) {
            this.businessUnitId = businessUnitId;
            return this;
        }

        @Override
        public final BusinessRuleStep withAgentGroupId(String agentGroupId) {
            this.agentGroupId = agentGroupId;
            return this;
        }

        @Override
        public final InitialMessageStep withBusinessRuleId(String businessRuleId) {
            this.businessRuleId = businessRuleId;
            return this;
        }

        /**
         * Last required step; it returns the options stage, from which build is reachable.
         */
        @Override
        public final EngagementOptions withInitialMessage(String initialMessage) {
            this.initialMessage = initialMessage;
            return this;
        }

        @Override
        public final EngagementOptions setLaunchPageMarker(String marker) {
            this.launchPageMarker = marker;
            return this;
        }

        @Override
        public final EngagementOptions setPageId(long pageId) {
            this.pageId = pageId;
            return this;
        }

        @Override
        public final EngagementOptions setScriptId(String scriptId) {
            this.scriptId = scriptId;
            return this;
        }

        @Override
        public final EngagementOptions setPriority(long priority) {
            this.priority = priority;
            return this;
        }

        @Override
        public final EngagementOptions setQueueMessagingSpecId(long queueMessagingSpecId) {
            this.queueMessagingSpecId = queueMessagingSpecId;
            return this;
        }

        @Override
        public final EngagementOptions setAutomatonId(long automatonId) {
            this.automatonId = automatonId;
            return this;
        }

        @Override
        public final EngagementOptions setQueueThreshold(double queueThreshold) {
            this.queueThreshold = queueThreshold;
            return this;
        }

        @Override
        public final EngagementOptions setAutomatonFields(String automatonFields) {
            this.automatonFields = automatonFields;
            return this;
        }

        /**
         * Keeps the caller's map by reference, and the constructor passes that same reference on
         * to the request.
         */
        @Override
        public final EngagementOptions setAgentAttributes(HashMap<String, String> additionalProperties) {
            this.agentAttributes = additionalProperties;
            return this;
        }

        @Override
        public final EngagementOptions setAsyncEngagement(boolean asyncEngagement) {
            this.asyncEngagement = asyncEngagement;
            return this;
        }

        /**
         * The success listener receives a TextResponse, unlike the BaseResponse callbacks used by
         * the other requests.
         */
        @Override
        public final EngagementOptions setSuccessListener(ResponseCallback<TextResponse> callbackListener) {
            this.successListener = callbackListener;
            return this;
        }

        @Override
        public final EngagementOptions setErrorListener(ErrorCallback errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        @Override
        public final EngagementOptions setOpener(String openerURL) {
            this.opener = openerURL;
            return this;
        }

        /**
         * Returns the request typed as EngagementBuilder, with values fixed at this call because
         * the constructor copies them field by field.
         */
        @Override
        public final EngagementBuilder build() {
            return new LaunchRequest(this);
        }
    }

    /**
     * Runs the parent constructor first and then sets each inherited field from the builder, so
     * any default the parent gave those fields is replaced, including by nulls and zeros for unset
     * options.
     */
    private LaunchRequest(LaunchBuilder b) {
        super();
        this.siteId = b.siteId;
        this.businessUnitId = b.businessUnitId;
        this.agentGroupId = b.agentGroupId;
        this.businessRuleId = b.businessRuleId;
        this.initialMessage = b.initialMessage;
        this.launchPageMarker = b.launchPageMarker;
        this.pageId = b.pageId;
        // A null launch type from the builder becomes LaunchTypes.MOBILE.
        this.launchType = b.launchType == null ? LaunchTypes.MOBILE : b.launchType;
        this.scriptId = b.scriptId;
        this.priority = b.priority;
        this.queueMessagingSpecId = b.queueMessagingSpecId;
        this.automatonId = b.automatonId;
        this.queueThreshold = b.queueThreshold;
        this.automatonFields = b.automatonFields;
        this.asyncEngagement = b.asyncEngagement;
        this.agentAttributes = b.agentAttributes;
        this.opener = b.opener;
        this.successListener = b.successListener;
        this.errorListener = b.errorListener;
    }

    /**
     * Adds nothing of its own, so the query is exactly what StartEngagementRequest builds.
     */
    @Override
    protected final void addQueryParams(Uri.Builder uriBuilder) {
        super.addQueryParams(uriBuilder);
    }
}
