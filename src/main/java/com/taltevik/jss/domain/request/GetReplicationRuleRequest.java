/*
 * Carries a user id, empty by default, and a source bucket name.
 */
package com.taltevik.jss.domain.request;

public class GetReplicationRuleRequest extends BaseRequest
{
    private String userId = "";

    private String soureBucket;
}
