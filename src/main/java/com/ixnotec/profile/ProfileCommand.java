/*
 * Pairs the customer profile being built with optional response data, assembled through a step
 * builder. ProfileManager.submitRequest turns the finished builder into a command and reads both
 * fields.
 */
package com.ixnotec.profile;

import com.ixnotec.chat.request.BaseRequest;
import com.ixnotec.profile.model.CustomerProfile;

public final class ProfileCommand extends BaseRequest {

    CustomerProfile request;
    ProfileResponse.ProfileResponseData response;

    /**
     * Takes the builder's references, so the command and the builder share one profile object.
     */
    ProfileCommand(ProfileCommandBuilder builder) {
        this.request = builder.request;
        this.response = builder.response;
    }

    /**
     * newBuilder exposes only this step, so withBusinessRuleId must be the first call; it then
     * returns the full builder.
     */
    public interface ProfileCommandStep {
        ProfileCommandBuilder withBusinessRuleId(String businessRuleId);
    }

    public static ProfileCommandStep newBuilder() {
        return new ProfileCommandBuilder();
    }

    public final static class ProfileCommandBuilder implements ProfileCommandStep {

        private CustomerProfile request;

        /**
         * Package-private; while it stays null, submitRequest leaves the profile unchanged and
         * only queues the sync request.
         */
        ProfileResponse.ProfileResponseData response;

        /**
         * Private, so builders come only from newBuilder, and each one starts with a new, empty
         * profile.
         */
        private ProfileCommandBuilder() {
            request = new CustomerProfile();
        }

        @Override
        public final ProfileCommandBuilder withBusinessRuleId(String businessRuleId) {
            request.setBusinessRuleId(businessRuleId);
            return this;
        }

        /**
         * Each with-method sets one profile field and returns the same builder for chaining.
         */
        public final ProfileCommandBuilder withBusinessUnitId(String businessUnitId) {
            request.setBusinessUnitId(businessUnitId);
            return this;
        }

        public final ProfileCommandBuilder withAgentGroupId(String agentGroupId) {
            request.setAgentGroupId(agentGroupId);
            return this;
        }

    }

}
