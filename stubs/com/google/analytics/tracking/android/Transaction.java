// Stand-in for Google Analytics v2's Transaction, an e-commerce hit: analytics is not in this project.
package com.google.analytics.tracking.android;

/**
 * In this stub the builder only joins its fields into one text line, which toString returns for
 * the log.
 */
public class Transaction {
	private final String hit;

	private Transaction(String hit) {
		this.hit = hit;
	}

	@Override
	public String toString() {
		return hit;
	}

	public static class Builder {
		private final StringBuilder hit = new StringBuilder();

		public Builder(String orderId, long totalCostInMicros) {
			hit.append(orderId).append(" total=").append(totalCostInMicros);
		}

		public Builder setAffiliation(String affiliation) {
			hit.append(" affiliation=").append(affiliation);
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			hit.append(" tax=").append(totalTaxInMicros);
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			hit.append(" shipping=").append(shippingCostInMicros);
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			hit.append(" currency=").append(currencyCode);
			return this;
		}

		public Transaction build() {
			return new Transaction(hit.toString());
		}
	}
}
