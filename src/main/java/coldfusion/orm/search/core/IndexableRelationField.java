package coldfusion.orm.search.core;

/**
 * A to-one relation whose target's fields are indexed under the relation's index field name.
 */
public class IndexableRelationField extends IndexableField {

    private String targetComponent;
    // 1 for one-to-one, 3 for many-to-one.
    private int relationType;

    public void setTargetComponent(String targetComponent) {
        this.targetComponent = targetComponent;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }
}
