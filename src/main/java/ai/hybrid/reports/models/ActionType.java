/*
 * Action kinds, each with a string and a numeric code, looked up by that code.
 */
package ai.hybrid.reports.models;

public enum ActionType {

    Impression("ImpressionsCount", 2),
    Click("ClicksCount", 4);

    public String field;
    public int num;

    ActionType(String field, int num) {
        this.field = field;
        this.num = num;
    }

    /**
     * Any code other than 2 or 4, such as 7, yields Impression instead of an error.
     */
    public static ActionType getByNum(int num){
        switch (num){
            case 2:  return Impression;
            case 4:  return Click;
        }

        return Impression;
    }


}
