package com.taltevik.jss.domain.policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Statement {

    /** Effect enums */
    public enum Effect { Allow, Deny }

    @JsonProperty("Effect") private Effect effect;
    /**
     * Principals, actions and conditions start empty. Resources stays null until to, withResources
     * or setResources is called.
     */
    @JsonProperty("Principal") private List<String> principals = new ArrayList<String>();
    @JsonProperty("Action") private List<Action> actions = new ArrayList<Action>();
    @JsonProperty("Resource") private List<String> resources;
    @JsonProperty("Condition") private List<Condition> conditions = new ArrayList<Condition>();

    /**
     * Effect stays null when the no-argument constructor is used.
     */
    public Statement(Effect effect) {
        this.effect = effect;
    }

    public static Statement allow() {
        return new Statement(Effect.Allow);
    }

    public static Statement deny() {
        return new Statement(Effect.Deny);
    }

    /**
     * Replaces any existing principals with the single "*"; it does not append.
     */
    public Statement anyone() {
        this.withPrincipals("*");
        return this;
    }

    /**
     * Replaces earlier resources, and perform likewise replaces actions. Only and() appends.
     */
    public Statement to(String... resources) {
        return this.withResources(resources);
    }

    public Statement perform(Action... actions) {
        return this.withActions(actions);
    }

    /**
     * Appends to the current list. After setConditions, that is the caller's own list, and a null
     * list throws NullPointerException here.
     */
    public Statement and(Condition conditions) {
        this.conditions.add(conditions);
        return this;
    }

    public Statement() {}

    /**
     * @return Statement Effect
     */
    public Effect getEffect() {
        return this.effect;
    }

    /** @param effect Statement Effect */
    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    /**
     * @return Item in Statement's Action
     */
    public List<Action> getActions() {
        // Returns the live list, so changes to it alter the statement.
        return this.actions;
    }

    /**
     * Sets Statement's Action with collection of Action
     * @param actions Collection of Action
     */
    public void setActions(Collection<Action> actions) {
        // Copies the collection so the caller's list is not shared. A null argument throws
        // NullPointerException.
        this.actions = new ArrayList<Action>(actions);
    }

    /**
     * Sets Statement's Action with Enums of Action
     * @param actions Enums of Action
     */
    public Statement withActions(Action... actions) {
        setActions(Arrays.asList(actions));
        return this;
    }

    /**
     * @return Collection of Statement's Resources.
     */
    public List<String> getResources() {
        return this.resources;
    }

    /**
     * Sets Statement's Resources
     * @param resources Collection of Resources
     */
    public void setResources(Collection<String> resources) {
        this.resources = new ArrayList<String>(resources);
    }

    /**
     * Sets Statement's Resources
     * @param resources Resources
     */
    public Statement withResources( String... resources) {
        setResources(Arrays.asList(resources));
        return this;
    }

    /**
     * @return Collection of Statement's Conditions.
     */
    public List<Condition> getConditions() {
        return this.conditions;
    }

    /**
     * Sets Statement's Condition
     * @param conditions Collection of Conditions
     */
    public void setConditions(List<Condition> conditions) {
        // Unlike the other setters, stores the list without copying.
        this.conditions = conditions;
    }

    /**
     * Sets Statement's Conditions
     * @param conditions Conditions
     */
    public Statement withConditions(Condition... conditions) {
        // The copy into an ArrayList keeps and() working, since Arrays.asList alone is fixed-size.
        setConditions(new ArrayList<Condition>(Arrays.asList(conditions)));
        return this;
    }

    /**
     * @return Statement's Principals
     */
    public List<String> getPrincipals() {
        return this.principals;
    }

    /**
     * @param principals Collection of Principals
     */
    public void setPrincipals(Collection<String> principals) {
        this.principals = new ArrayList<String>(principals);
    }

    /**
     * @param principals Statement's Principals
     */
    public Statement withPrincipals(String... principals) {
        setPrincipals(Arrays.asList(principals));
        return this;
    }

}
