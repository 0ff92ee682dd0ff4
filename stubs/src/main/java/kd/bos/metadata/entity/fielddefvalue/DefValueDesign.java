/* Stand-in of the platform's designed default value: a function and its parameter. */
package kd.bos.metadata.entity.fielddefvalue;

public class DefValueDesign {
    private String funcType;
    private String funcParameter;

    public String getFuncType() {
        return funcType;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public String getFuncParameter() {
        return funcParameter;
    }

    public void setFuncParameter(String funcParameter) {
        this.funcParameter = funcParameter;
    }
}
