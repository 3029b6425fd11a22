/*
 * Holds the calculator the component runtime injects at activation and returns that same instance
 * on every call, so all callers share one calculator.
 */
package org.braledex.openidm.relationship;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Hands the object services the {@link SignalPropagationCalculator} that the program registers.
 */
@Component(name = "org.braledex.openidm.relationship.SignalPropagationCalculatorFactory",
        service = SignalPropagationCalculatorFactory.class)
public class SignalPropagationCalculatorFactory {

    private final SignalPropagationCalculator signalPropagationCalculator;

    /**
     * The reference is injected through the constructor, so the factory is activated only once a
     * calculator service is bound.
     */
    @Activate
    public SignalPropagationCalculatorFactory(@Reference SignalPropagationCalculator signalPropagationCalculator) {
        this.signalPropagationCalculator = signalPropagationCalculator;
    }

    public SignalPropagationCalculator getSignalPropagationCalculator() {
        return signalPropagationCalculator;
    }
}
