/*
 * Groups the column-name arrays that serve as key columns and where-clause inputs for provider
 * tables. Interface fields are implicitly public static final, so each array is a shared constant
 * reference, although its elements can still be reassigned. TableQueryHelper.buildWhereClause
 * turns such an array into an equality clause, and upsert uses one to find an existing row.
 * PropertiesHelper uses PropertyKeyColumns this way. Two consumption clauses are prebuilt as
 * strings.
 */
package com.lantenex.android.britishgas.providers;

public interface ProviderColumns
{
	interface TransactionColumns
	{
		String[] columns =
        {
			"transaction_id"
        };
		
	}
	
	interface AccountColumns
    {
        String[] columns =
        { 
    		"account"
        };
    }

    interface AccountFkColumns
    {
        String[] columns =
        { 
            "account_fk"
        };
    }

    interface ContractAccountColumns
    {
        /**
         * Order matters: buildWhereClause yields "account_fk=? AND contract_acc_fk=?", so
         * selection arguments must be supplied in the same order.
         */
        String[] columns =
        {
            "account_fk",
            "contract_acc_fk"
        };
    }

    interface AppointmentColumns
    {
        /**
         * Three key columns mean three placeholders and three selection values, in the order
         * open_appt_fk, appliance_id, fault_code.
         */
        String[] columns =
        { 
            "open_appt_fk",
            "appliance_id",
            "fault_code"
        };
    }
    
    interface ApplianceFaultColumns
    {
        String[] columns =
        { 
            "appliance_fk",
            "fault_code"
        };
    }

	interface WorkRequestColumns
    {
        String[] columns =
        { 
        	"work_request"
        };
    }
	
	interface WorkRequestRefColumns
    {
        String[] columns =
        { 
        	"work_request"
        };
    }
	
	interface ProductApplianceColumns
    {
        String[] columns =
        { 
        	"product_fk",
        	"appliance_id"
        };
    }
	
	interface PropositionColumns
    {
        String[] columns =
        { 
        	"proposition_fk",
        	"description",
        	"code"
        };
    }
	
	interface AccountKeyColumns
    {
        String[] columns =
        { 
        	"account_fk"
        };
    }

    interface PriorityQuestionColumns
    {
        String[] columns =
        {
            "sequence",
            "business_sector"
        };
    }

    interface AccountNameColumns
    {
        String[] columns =
        {
            "account_fk",
            "name"
        };
    }

    interface AccountLinkColumns
    {
        String[] columns =
        {
            "account_fk"
        };
    }

    interface ProductTypeColumns
    {
        /**
         * Holds three alternative key sets for the same table. The two-column sets need both the
         * account and the type value, while accountColumns matches on the account alone.
         */
        String[] accountTypeColumns =
        {
            "account_fk",
            "type"
        };

        String[] accountColumns =
        {
            "account_fk"
        };

        String[] typeAccountColumns =
        {
            "account_fk",
            "type"
        };
    }

    interface IndexedAccountColumns
    {
        /**
         * indexColumns produce "account_fk=? AND idx=?", while accountColumns selects on the
         * account only.
         */
        String[] indexColumns =
        {
            "account_fk",
            "idx"
        };

        String[] accountColumns =
        {
            "account_fk"
        };
    }
    
    interface ContractAccountKeyColumns
    {
        String[] columns =
        { 
        	"contract_acc_fk"
        };
    }
    
    interface ConsumptionColumns
    {
        /**
         * Four keys in this order: the contract account, energy, period and start date values must
         * be passed in that order.
         */
        String[] consumptionColumns =
        {
        	"contract_ac_fk",
        	"energy",
        	"period",
        	"start_date"
        };

        String[] energyColumns =
        {
        	"contract_ac_fk",
        	"energy"
        };
        
        String[] accountColumns =
        {
        	"contract_ac_fk"
        };
        
        /**
         * Built once when the interface is initialised, with the enum labels embedded as quoted
         * literals. Only the account remains a placeholder, so exactly one selection argument is
         * supplied. Shape: contract_ac_fk=? AND (period='current label' OR period='previous
         * label').
         */
        String monthlyPeriodWhere = "contract_ac_fk=? AND (" + 
        		"period='" + Cursors.Consumption.ConsumptionPeriod.CURRENT_MONTHLY.getLabel() + "' OR " + 
        		"period='" + Cursors.Consumption.ConsumptionPeriod.PREVIOUS_MONTHLY.getLabel() + "')";

        /**
         * Same shape as the monthly clause, using the quarterly labels, and also takes exactly one
         * selection argument.
         */
        String quarterlyPeriodWhere = "contract_ac_fk=? AND (" + 
        		"period='" + Cursors.Consumption.ConsumptionPeriod.CURRENT_QUARTERLY.getLabel() + "' OR " + 
        		"period='" + Cursors.Consumption.ConsumptionPeriod.PREVIOUS_QUARTERLY.getLabel() + "')";        
    }

    interface SmartCardColumns
    {
        String[] columns =
        { "smart_card_number" };
    }

    interface AccountRefColumns
    {
        String[] columns =
        { "account_fk" };
    }
    
    interface AccountNumberColumns
    {
        String[] columns =
        { "account_num" };
    }
    
    interface UcrnFkColumns
    {
        String[] columns =
        { "ucrn_fk" };
    }
    
    interface UcrnColumns
    {
        String[] columns =
        { "ucrn" };
    }
    
    /**
     * PropertiesHelper uses this single key both for its lookup clause and as the upsert key, so
     * each label maps to at most one row written through upsert.
     */
    interface PropertyKeyColumns
    {
        String[] columns =
        { "key" };
    }
}
