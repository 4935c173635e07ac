/*
 * Sends replication-rule calls: each method builds a fresh request to the client's configured
 * endpoint on the replicationRule subresource with GET, POST or DELETE, and the client's excute
 * decodes the reply into the given type. Methods change no fields, so they can run in any order.
 */
package com.taltevik.jss.service;

import com.alibaba.fastjson.JSONObject;
import com.taltevik.jss.StorageClient;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.domain.request.PutReplicationRuleRequest;
import com.taltevik.jss.domain.result.GetReplicationRuleResult;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.Scheme;

public class ReplicationRuleService
{
    private StorageClient client;

    private Request.Builder builder = Request.builder();

    private String targetBucketName;

    public ReplicationRuleService(String targetBucketName, StorageClient client)
    {
        this.targetBucketName = targetBucketName;
        this.client = client;
        // Reads the client's config, so a null client fails here.
        builder.scheme(Scheme.DEFAULT).endpoint(client.getConfig().getEndpoint());
    }

    public GetReplicationRuleResult getReplicationRule(String userId, String sourceBucket)
    {

        // The query key is spelled soureBucket; the server receives exactly this name.
        Request request = Request.builder().scheme(Scheme.DEFAULT).method(HttpMethod.GET).endpoint(client.getConfig().getEndpoint()).subResource("replicationRule").parameter("userId", userId)
                .parameter("soureBucket", sourceBucket).build();

        return client.excute(request, GetReplicationRuleResult.class);
    }

    public boolean createReplicationRule(PutReplicationRuleRequest ruleReq)
    {

        // The whole request, including its generated ruleId, travels as one JSON string parameter;
        // that id is what deleteReplicationRule later takes.
        Request request = Request.builder().scheme(Scheme.DEFAULT).method(HttpMethod.POST).endpoint(client.getConfig().getEndpoint()).subResource("replicationRule")
                .parameter("ruleRequest", JSONObject.toJSONString(ruleReq)).build();

        return client.excute(request, boolean.class);
    }

    public boolean deleteReplicationRule(String ruleId)
    {

        Request request = Request.builder().scheme(Scheme.DEFAULT).method(HttpMethod.DELETE).endpoint(client.getConfig().getEndpoint()).subResource("replicationRule").parameter("ruleId", ruleId)
                .build();

        return client.excute(request, boolean.class);
    }
}
