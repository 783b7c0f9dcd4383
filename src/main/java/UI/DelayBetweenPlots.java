/*
 * Pairs a label with a delay in seconds; toString returns only the label, so anything that renders
 * the object through toString shows just that text.
 */
package UI;

public class DelayBetweenPlots {
    
    int delayInSeconds;
    String displayText;
    
    public DelayBetweenPlots(String displayText, int delayInSeconds) {
        
        this.delayInSeconds = delayInSeconds;
        this.displayText = displayText;
        
    }

    public int getDelayInSeconds() {
        return delayInSeconds;
    }

    public String getDisplayText() {
        return displayText;
    }
        
    @Override
    public String toString() {
        return displayText;
    }
    
}
